/*
 * Pins IpUtil's results with values that can be checked by hand: address arithmetic, netmasks, the
 * formats devices report, local-address checks, filter sizes and name lookups.
 */
package com.e2e.stingray.common.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class IpUtilTest {

    @Test
    void addressArithmetic() {
        // Each octet fills one byte, most significant first: 10<<24 | 1<<16 | 2<<8 | 3 gives
        // 0x0A010203.
        assertEquals(0x0A010203L, IpUtil.ipToLong("10.1.2.3"));
        assertEquals("10.1.2.3", IpUtil.longToIp(0x0A010203L));
        assertEquals("255.255.255.255", IpUtil.longToIp(IpUtil.ipToLong("255.255.255.255")));
        assertEquals("0.0.0.0", IpUtil.longToIp(0));
        assertEquals("192.168.5.0", IpUtil.getNetworkSegment("192.168.5.77", "255.255.255.0"));

        assertEquals("255.255.255.0", IpUtil.calcNetmask(24));
        // A length of 17 gives seventeen one-bits: 255.255 and then a single bit in the third
        // octet, which is 128.
        assertEquals("255.255.128.0", IpUtil.calcNetmask(17));
        assertEquals("255.255.255.255", IpUtil.calcNetmask(32));
        assertEquals("0.0.0.0", IpUtil.calcNetmask(0));
        assertEquals(24, IpUtil.getMaskLength(IpUtil.ipToLong("255.255.255.0")));
        assertEquals(17, IpUtil.getMaskLength(IpUtil.ipToLong(IpUtil.calcNetmask(17))));
        assertEquals(0, IpUtil.getMaskLength(0));

        // The first octet picks the default: 10 gives a /8, 172 a /16 and 192 a /24, while 127 and
        // 224 give 0.0.0.0.
        assertEquals("255.0.0.0", IpUtil.getDefaultNetmask("10.0.0.1"));
        assertEquals("255.255.0.0", IpUtil.getDefaultNetmask("172.16.0.1"));
        assertEquals("255.255.255.0", IpUtil.getDefaultNetmask("192.168.1.1"));
        assertEquals("0.0.0.0", IpUtil.getDefaultNetmask("127.0.0.1"));
        assertEquals("0.0.0.0", IpUtil.getDefaultNetmask("224.0.0.1"));
    }

    @Test
    void deviceFormats() {
        // The OID parts are taken from index 4 through index 7, zero-based and inclusive: 10, 1, 2
        // and 255, which become 0A0102FF.
        assertEquals("0A0102FF", IpUtil.oidToHexString("1.3.6.1.10.1.2.255", 4, 7));
        assertEquals("10.1.2.255", IpUtil.hexToIp("0x0A0102FF"));
        // This input gives an empty string rather than an exception.
        assertEquals("", IpUtil.hexToIp("0A0102"));

        assertTrue(IpUtil.isValidIPAddress("255.249.0.9"));
        assertFalse(IpUtil.isValidIPAddress("256.1.1.1"));
        assertFalse(IpUtil.isValidIPAddress("1.2.3"));
        assertFalse(IpUtil.isValidIPAddress(null));

        // All three MAC formats become twelve uppercase hex digits; single-digit parts such as "0"
        // and "2" are padded with a zero, and fewer than six parts give "".
        assertEquals("001A2B3C4D5E", IpUtil.parseMacAddress("0x001a2b3c4d5e"));
        assertEquals("001A02030405", IpUtil.parseMacAddress("0:1a:2:3:4:5"));
        assertEquals("001A2B3C4D5E", IpUtil.parseMacAddress("00-1a-2b-3c-4d-5e"));
        assertEquals("", IpUtil.parseMacAddress("00:1a:2b"));
    }

    @Test
    void localAddressesAndFilterSizes() {
        assertTrue(IpUtil.isLocalAddress("127.0.0.5"));
        assertTrue(IpUtil.isLocalAddress("0.0.0.0"));
        assertFalse(IpUtil.isLocalAddress("10.0.0.1"));
        assertTrue(IpUtil.isLocalAddress("10.0.0.1", "10.0.0.1"));

        assertEquals(1, IpUtil.getIpFilterSize("10.0.0.1"));
        // The size is the number of addresses matched: the range 1-3 holds 3 values and * holds
        // 256, so 3 * 256 = 768; four stars give 256^4, which needs a long.
        assertEquals(768, IpUtil.getIpFilterSize("10.0.1-3.*"));
        assertEquals(4294967296L, IpUtil.getIpFilterSize("*.*.*.*"));
    }

    @Test
    void hostnames() {
        // src/test/resources/hosts is the only name source (see pom.xml)
        assertEquals("127.0.0.1", IpUtil.getHostname("127.0.0.1"));
        assertEquals("127.0.0.1", IpUtil.getHostname(IpUtil.ipToLong("127.0.0.1")));
        assertEquals("ip6-localhost", IpUtil.getHostname("::1"));

        // Here "::1" is chosen from the candidates; when neither candidate qualifies, the first
        // argument comes back unchanged.
        assertEquals("::1", IpUtil.getResolvedIp("10.0.0.1", List.of("127.0.0.2", "::1")));
        assertEquals("10.0.0.1", IpUtil.getResolvedIp("10.0.0.1", List.of("127.0.0.2", "127.0.0.3")));
    }
}
