package com.talrazo.probe.nutanix.vm;

import java.util.AbstractList;
import java.util.List;

// Read-only view over two lists, with the size capped at nicLimit
class VirtualNicUnmodifiableCustomList<E> extends AbstractList<E> {
	private final List<E> list1;
	private final List<E> list2;
	private final int nicLimit;

	public VirtualNicUnmodifiableCustomList(List<E> list1, List<E> list2, int nicLimit) {
		this.list1 = list1;
		this.list2 = list2;
		this.nicLimit = nicLimit;
	}

	@Override
	public E get(int index) {
		if (index < list1.size()) {
			return list1.get(index);
		}
		// Indexes past list1 scan list2 from index minus list1.size(), skipping values already in
		// list1; null if none remain.
		for (int i = index - list1.size(); i < list2.size(); i++) {
			E val = list2.get(i);
			if (!list1.contains(val)) {
				return val;
			}

		}
		return null;
	}

	@Override
	public int size() {
		// Sizes 3 and 4 with nicLimit 5 give 5.
		int length = list1.size() + list2.size();
		if (length > nicLimit) {
			return nicLimit;
		}
		return (length);
	}
}
