/*
 * Writes a mapping file under stingray.home/config, makes AddressMapper load it, checks lookups in
 * both directions, and then rewrites the file to see a reload. Each line maps a fake address,
 * optionally with a /port, to a real address, optionally with a :port. The test needs the
 * stingray.home system property to be set when tests run.
 */
package com.e2e.stingray.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class AddressMapperTest {

    @Test
    void mapsFakeAddressesToRealOnes() throws Exception {
        final Path config = Files.createDirectories(Path.of(System.getProperty("stingray.home"), "config"));
        final File mapFile = config.resolve("DefaultUdpTransportMapping.properties").toFile();
        Files.writeString(mapFile.toPath(), "# 127.0.0.10=127.0.0.9\n127.0.0.10=127.0.0.1\n127.0.0.11/1161=127.0.0.2:2161\n");
        AddressMapper.checkCacheUpdate();
        AddressMapper mapper = AddressMapper.getInstance();

        final InetAddress fake = InetAddress.getByName("127.0.0.10");
        final InetAddress unmapped = InetAddress.getByName("127.0.0.99");
        assertEquals(InetAddress.getByName("127.0.0.1"), mapper.getActualIpAddress(fake));
        // An address with no mapping comes back unchanged.
        assertEquals(unmapped, mapper.getActualIpAddress(unmapped));

        final InetSocketAddress real = new InetSocketAddress("127.0.0.2", 2161);
        assertEquals(real, mapper.getSocketAddress(InetAddress.getByName("127.0.0.11"), 1161));
        // Without a port, 161 is used, both for a mapped address and for an unmapped string.
        assertEquals(new InetSocketAddress("127.0.0.1", 161), mapper.getSocketAddress(fake));
        assertEquals(real, mapper.getSocketAddress("127.0.0.11/1161"));
        assertEquals(new InetSocketAddress("127.0.0.99", 99), mapper.getSocketAddress("127.0.0.99/99"));
        assertEquals(new InetSocketAddress("127.0.0.99", 161), mapper.getSocketAddress("127.0.0.99"));

        // The reverse lookup turns the real socket address back into the fake one; an unmapped
        // address comes back as it was given.
        assertEquals(new InetSocketAddress("127.0.0.11", 1161), mapper.getReverseAddress(real));
        assertEquals(new InetSocketAddress(unmapped, 5), mapper.getReverseAddress(new InetSocketAddress(unmapped, 5)));

        Files.writeString(mapFile.toPath(), "127.0.0.10=127.0.0.3\n");
        // The file's time is moved 2 seconds ahead so it differs from the time at the first load,
        // even on a file system with coarse timestamps.
        mapFile.setLastModified(mapFile.lastModified() + 2000);
        AddressMapper.checkCacheUpdate();
        assertEquals(InetAddress.getByName("127.0.0.3"), AddressMapper.getInstance().getActualIpAddress(fake));
    }
}
