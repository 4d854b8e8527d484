/*
 * Translates between mapped and real socket addresses read from a mapping file under the
 * stingray.home system property, with port 161 as the default. One shared instance is built when
 * the class loads. checkCacheUpdate replaces it with a fresh one when the file's modification time
 * changes, or with a pass-through instance when the file is gone, and getInstance returns
 * whichever is current. Lookups read two maps filled once per instance: addressMap from
 * "host/port" text to the real address, and reverseMap from real to mapped.
 */
package com.e2e.stingray.common.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class allows address translation from fake to real or any actual IP address in the mapping to the fake IP address.
 */
public class AddressMapper {
    private static final Logger logger = LoggerFactory.getLogger(AddressMapper.class);

    private static final int SNMP_PORT = 161;

    /**
     * Every key ends in "/port", so a lookup key must carry the port too.
     */
    private final Map<String, InetSocketAddress> addressMap = new HashMap<>();
    private final Map<InetSocketAddress, InetSocketAddress> reverseMap = new HashMap<>();

    /**
     * Declared before noMappingInstance and the static block, so it is already set when they run
     * during class initialization.
     */
    private static final File mapFile = new File(getMapFileName());

    /**
     * Modification time captured when this instance was built; isUpToDate compares the file's
     * current time against it.
     */
    private final long lastModTime;

    private static AddressMapper instance;

    private AddressMapper() {
        lastModTime = mapFile.lastModified();
        readMappingFile();
    }

    private void readMappingFile() {
        if (mapFile == null || !mapFile.exists() || !mapFile.canRead()) return;
        logger.info(">>> LOADING MAP: {}", mapFile.getAbsolutePath());
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(mapFile), Charset.defaultCharset()));
            String s, lastAddr = "";
            int pos, i;
            InetAddress lastInetAddress = null;
            addressMap.clear();
            reverseMap.clear();

            int counter = 0;
            while ((s = br.readLine()) != null) {
                s = s.trim();
                // Skip comments and lines with no '=' sign
                if (s.startsWith("#") || (pos = s.indexOf('=')) <= 0) continue;
                String sa = s.substring(pos + 1);
                int port;
                if ((i = sa.lastIndexOf(':')) > 0) {
                    port = Integer.parseInt(sa.substring(i + 1));
                    sa = sa.substring(0, i);
                } else {
                    port = SNMP_PORT; // Default SNMP port
                }

                // Use the last address in case they are repeated
                if (!sa.equals(lastAddr)) {
                    // The resolved address is reused only when consecutive lines name the same
                    // real host text.
                    lastInetAddress = InetAddress.getByName(sa);
                    lastAddr = sa;
                }

                InetSocketAddress fakeSA = null;
                int fakePort = SNMP_PORT;
                // A left side that fails to parse or resolve leaves fakeSA null, so the line still
                // maps its raw text but gets no resolved key and no reverse entry.
                try {
                    if ((i = s.indexOf('/')) > 0) {
                        fakePort = Integer.parseInt(s.substring(i + 1, pos));
                        s = s.substring(0, i);
                    } else {
                        s = s.substring(0, pos);
                    }
                    fakeSA = new InetSocketAddress(InetAddress.getByName(s), fakePort);
                } catch(Throwable ignored) {}

                final InetSocketAddress realSA = new InetSocketAddress(lastInetAddress, port);
                addressMap.put(s + "/" + fakePort, realSA);
                if (fakeSA != null) {
                    // A second key built from the resolved address text lets a left side written
                    // as a host name also be found by its IP.
                    addressMap.put(fakeSA.getAddress().getHostAddress() + "/" + fakePort, realSA);
                    reverseMap.put(realSA, fakeSA);
                }

                counter++;
            }

            logger.info(">>> {} mappings loaded", counter);
        } catch (Throwable t) {
            logger.error("Error reading mapping file", t);
        } finally {
            IOUtils.closeQuietly(br);
        }
    }

    private static String getMapFileName() {
        final String home = System.getProperty("stingray.home");
        return home + File.separator + "config" + File.separator + "DefaultUdpTransportMapping.properties";
    }

    private boolean isUpToDate() {
        return mapFile.lastModified() == lastModTime;
    }

    /**
     * Used when no mapping file exists: every lookup returns its input unchanged, with port 161
     * where none is given.
     */
    private static final AddressMapper noMappingInstance = new AddressMapper() {
        @Override
        public InetAddress getActualIpAddress(InetAddress addr) {
            return addr;
        }

        @Override
        public InetSocketAddress getReverseAddress(SocketAddress realSA) {
            return realSA instanceof InetSocketAddress ? (InetSocketAddress) realSA : null;
        }

        @Override
        public InetSocketAddress getSocketAddress(InetAddress addr, int port) {
            return new InetSocketAddress(addr, port);
        }

        @Override
        public InetSocketAddress getSocketAddress(InetAddress addr) {
            return new InetSocketAddress(addr, SNMP_PORT);
        }

        @Override
        public InetSocketAddress getSocketAddress(String addrPort) throws UnknownHostException {
            int port, i;
            InetAddress addr;
            if ((i = addrPort.indexOf('/')) > 0) {
                port = Integer.parseInt(addrPort.substring(i + 1));
                addr = InetAddress.getByName(addrPort.substring(0, i));
            } else {
                port = SNMP_PORT; // Default SNMP port
                addr = InetAddress.getByName(addrPort);
            }
            return new InetSocketAddress(addr, port);
        }
    };

    static {
        // Picks the first instance when the class loads, after noMappingInstance exists.
        checkCacheUpdate();
    }

    /**
     * Within this class it runs only at class load, so later file changes take effect only when a
     * caller invokes it. A present file is reloaded whenever its modification time differs from
     * the one the current instance recorded, which includes switching back from noMappingInstance.
     */
    public static void checkCacheUpdate() {
        if (!mapFile.exists()) {
            if (instance != noMappingInstance) {
                synchronized (mapFile) {
                    instance = noMappingInstance;
                }
            }
        } else {
            synchronized (mapFile) {
                if (instance == null || !instance.isUpToDate()) {
                    instance = new AddressMapper();
                }
            }
        }
    }

    public static AddressMapper getInstance() {
        return instance;
    }

    /**
     * Returns an actual IP address given a fake one in the map, otherwise returns the input IP address.
     * @param addr IP address
     * @return actual IP address
     */
    public InetAddress getActualIpAddress(InetAddress addr) {
        // Only the port-161 key is consulted, so an address mapped with any other port is not
        // translated here.
        final InetSocketAddress isa = addressMap.get(addr.getHostAddress() + "/" + SNMP_PORT);
        return isa == null ? addr : isa.getAddress();
    }

    /*
     * Return the actual socket address given either an actual for a fake IP address or inetAddress.
     */
    public InetSocketAddress getSocketAddress(InetAddress addr) {
        return getSocketAddress(addr, SNMP_PORT);
    }

    /*
     * Return the actual socket address given either an actual for a fake IP address or inetAddress.
     */
    public InetSocketAddress getSocketAddress(InetAddress addr, int port) {
        final InetSocketAddress isa = addressMap.get(addr.getHostAddress() + "/" + port);
        return isa == null ? new InetSocketAddress(addr, port) : isa;
    }

    /*
     * Return the "fake" socket address given an actual SocketAddress.
     */
    public InetSocketAddress getReverseAddress(SocketAddress realSA) {
        // Falls back to the given address when it is not mapped, and returns null only for a
        // SocketAddress that is not an InetSocketAddress.
        InetSocketAddress res = reverseMap.get(realSA);
        if (res == null && realSA instanceof InetSocketAddress)
            res = (InetSocketAddress) realSA;
        return res;
    }

    /*
     * Return the actual socket address given either an actual for a fake IP address or inetAddress.
     */
    public InetSocketAddress getSocketAddress(String addrPort) throws UnknownHostException {
        InetSocketAddress isa = addressMap.get(addrPort);
        if (isa != null) return isa;

        int port, i;
        InetAddress addr;
        if ((i = addrPort.indexOf('/')) > 0) {
            port = Integer.parseInt(addrPort.substring(i + 1));
            addr = InetAddress.getByName(addrPort.substring(0, i));
        } else {
            port = SNMP_PORT; // Default SNMP port
            addr = InetAddress.getByName(addrPort);
        }
        return new InetSocketAddress(addr, port);
    }

}
