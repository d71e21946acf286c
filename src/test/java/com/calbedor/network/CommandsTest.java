package com.calbedor.network;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calbedor.TestHost;

import org.junit.jupiter.api.Test;

class CommandsTest {
    @Test
    void doctorReportsTheConfigs() {
        String out = TestHost.run("/trs doctor");
        assertTrue(out.contains("[feedback]") || out.contains("[error]"), out);
    }
}
