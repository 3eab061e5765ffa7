package net.renroria.match.androidtools;

import java.util.List;
import java.util.stream.Collectors;

import org.robolectric.shadows.ShadowLog;

/**
 * What Unity received in this test: the UnityPlayer stand-in logs each message under "Unity".
 */
final class UnityMessages {
    private UnityMessages() {
    }

    static List<String> sent() {
        return ShadowLog.getLogsForTag("Unity").stream().map(log -> log.msg).collect(Collectors.toList());
    }
}
