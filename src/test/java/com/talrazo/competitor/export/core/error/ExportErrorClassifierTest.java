package com.talrazo.competitor.export.core.error;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.net.ConnectException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLHandshakeException;

import org.junit.jupiter.api.Test;

class ExportErrorClassifierTest {

    @Test
    void transportFailuresGetTheirCodesThroughWrappers() {
        assertEquals(5401, ExportErrorClassifier.classify(new IOException(new UnknownHostException("x"))));
        assertEquals(5301, ExportErrorClassifier.classify(new ConnectException("refused")));
        assertEquals(615, ExportErrorClassifier.classify(new IOException(new SSLHandshakeException("cert"))));
        assertEquals(0, ExportErrorClassifier.classify(new IllegalStateException("other")));
    }
}
