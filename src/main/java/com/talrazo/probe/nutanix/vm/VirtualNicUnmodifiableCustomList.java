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
		// Indexes past list1 give the (index minus list1.size())-th value of list2 that is not in
		// list1; null if none remain.
		int skip = index - list1.size();
		for (E val : list2) {
			if (!list1.contains(val) && skip-- == 0) {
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
