package com.e2e.stingray.common.net;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Locale;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Common IP utilities
 *
 *
 */
public class IpUtil {

	private static final Logger logger = LoggerFactory.getLogger(IpUtil.class);


	private IpUtil() {

	}

	/**
	 * Resolve a long value of an IP address to its hostname, or return the IP
	 * address itself if the lookup fails
	 *
	 * @param ip
	 * @return
	 */
	public static String getHostname(long ip) {
		return getHostname(longToIp(ip));
	}


	/**
	 * Resolve an IP address to its hostname<br/>
	 * <b>This function uses the local name server/hosts file to resolve IP addresses</b>
	 *
	 * @param ipAddress
	 * @return
	 */
	public static String getHostname(String ipAddress) {
		String prefix = "getHostname - [" + ipAddress + "] - ";

		// Addresses starting with "127" are returned unchanged, without a name lookup.
		if (ipAddress.startsWith("127"))
            return ipAddress;

        String hostname = ipAddress;
		// Only the first resolved address is used; if the reverse lookup finds no name,
		// getHostName returns the address text itself.
		try {String name = InetAddress.getAllByName(ipAddress)[0].getHostName();
			logger.debug("{}resolved hostname [{}]", prefix, name);
			hostname = name;

		} catch (UnknownHostException e) {
			// not a real host; no reason to be worried
			logger.debug("{} - unknown host: {}", prefix, e);

		}
		
		return hostname;
	}

	
	/**
	 * Returns the first entry of ipList whose reverse lookup gives a name other than the address
	 * itself, otherwise ipAddress; each entry may cost a DNS lookup.
	 */
	public static String getResolvedIp(String ipAddress, Collection<String> ipList) {
		String resolvedIp = ipAddress;
		for (String ip : ipList) {
			String hostname = getHostname(ip);
			if (hostname != null && !hostname.equals("") && !hostname.equals(ip)) {
				resolvedIp = ip;
				break;
			}
		}
		
		return resolvedIp;
	}

	public static String getNetworkSegment(String ipAddress, String netmask) {
		long ip = ipToLong(ipAddress);
		long mask = ipToLong(netmask);

		return longToIp(ip & mask);

	}
	
	
	public static long ipToLong(String s) {
		long ipAddress = 0;

		try {byte[] bytes = InetAddress.getByName(s).getAddress();
			for (int i=3; i>=0; i--)
				ipAddress += (bytes[i] & 0xFFL)<<(3-i)*8;

		} catch (UnknownHostException e) {
			logger.debug("error converting string [" + s + "] to IP address", e);
		}
		
		return ipAddress;
	}


	public static String longToIp(long ip) {
		if (ip == 0)
		    return "0.0.0.0";

		String ipAddress="0.0.0.0";
		byte[] bytes = new byte[4];

		for (int i=3; i>=0; i--)
			bytes[i] = (byte)((ip >> (3-i)*8) & 0xFF);
		
		try {ipAddress = InetAddress.getByAddress(bytes).getHostAddress();
		} catch (UnknownHostException e) {
			logger.debug("error converting IP address [" + ip + "] to string", e);
		}

		return ipAddress;
	}
	
	
	public static String calcNetmask(int maskLength) {
		return longToIp((-1l << 32 >> maskLength) & 0x00000000ffffffffL);
	}
	

	/**
	 * Return the default classful netmask for a given IP address
	 *
	 * @param ipAddress
	 * @return
	 */
	public static String getDefaultNetmask(String ipAddress) {
		String netmask = "0.0.0.0";
		// The "0" prefix makes an empty first octet parse as 0 instead of throwing; 0, 127 and
		// anything above 223 fall through to 0.0.0.0.
		int i = Integer.parseInt("0" + ipAddress.split("\\.")[0]);
		if (i >= 1 && i <= 126) 
			netmask = "255.0.0.0";
		else if (i >= 128 && i <= 191)
			netmask = "255.255.0.0";
		else if (i >= 192 && i <= 223)
			netmask = "255.255.255.0";
		
		return netmask;
	}


	/**
	 * Return the length of a netmask (e.g. 255.255.255.0 would be 24, convention: 24 bits in mask)
	 * @param mask
	 * @return
	 */
	public static int getMaskLength(long mask) {
		int i = 0;
		// The loop shifts until every set bit has left the top of the long, which gives 32 minus
		// the mask's trailing zero bits: 0xFFFFFF00 gives 24, and 0 gives 0.
		long testmask = mask << 32;
		while ((testmask & 0xffffffff80000000L) != 0) {
			testmask = testmask << 1;
			i++;
		}
		
		return i;
	}
	
	
	/**
	 * Convert an OID into a hex string
	 * @param snmpOid
	 * @param startIdx
	 * @param endIdx
	 * @return
	 */
	public static String oidToHexString(String snmpOid, int startIdx, int endIdx) {
		String[] decString = snmpOid.split("\\.");
		String hexString = "";
		
		for (int i=startIdx; i<=endIdx; i++) {
			String s = Integer.toHexString(Integer.parseInt(decString[i])).toUpperCase(Locale.getDefault());
			hexString = hexString.concat("00".substring(s.length()) + s);
		}
		
		return hexString;
	}
	
	
	public static String hexToIp(String hexString) {
		if (hexString.startsWith("0x")) 
			hexString = hexString.substring(2);

		return (hexString.length() == 8) ? 
				Integer.valueOf(hexString.substring(0, 2), 16).toString() + "." + 
				Integer.valueOf(hexString.substring(2, 4), 16).toString() + "." +
				Integer.valueOf(hexString.substring(4, 6), 16).toString() + "." +
				Integer.valueOf(hexString.substring(6, 8), 16).toString()
			: "";
	}
	

	/**
	 * Dotted-quad IPv4 address, each octet one of:
	 *    [01]?\\d\\d?              0-199
	 *    2[0-4]\\d                 200-249
	 *    25[0-5]                   250-255
	 */
	private static final Pattern ipAddressP = Pattern.compile("(((2[0-4]\\d|25[0-5]|[01]?\\d\\d?)\\.){3}(2[0-4]\\d|25[0-5]|[01]?\\d\\d?))");
	
	public static boolean isValidIPAddress(String ipAddress) {
		return ipAddress != null && ipAddressP.matcher(ipAddress).matches();
	}
	
	
	/**
	 * Trim a hex-style mac address down to the raw, 12-digit MAC address
	 * @param macAddress hex-style mac address
	 * @return string containing 12-digit MAC address (all uppercase)
	 */
	public static String parseMacAddress(String macAddress) {
		if (macAddress.toLowerCase(Locale.getDefault()).startsWith("0x")) 
			macAddress = macAddress.substring(2);

		// Accepts 12 bare hex digits, or six groups split by ':', '.' or '-', each padded to two
		// digits: "0:1a:2:3:4:5" gives "001A02030405". Anything else gives "".
		String[] parsedMac = macAddress.split("[:.-]");
		if (parsedMac.length == 1 && parsedMac[0].length() == 12)
			return parsedMac[0].toUpperCase(Locale.getDefault());
		
		else if (parsedMac.length == 6) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < 6; i++)
				sb.append(("00".substring(parsedMac[i].length()) + parsedMac[i]).toUpperCase(Locale.getDefault()));
			
			return sb.toString();
		}

		return "";
	}

	
	public static boolean isLocalAddress(String ipAddress) {
		return isLocalAddress(ipAddress, null);
	}
	
	
	public static boolean isLocalAddress(String serviceIP, String nodeIP) {
		boolean isLocal = false; 
		if (serviceIP.startsWith("127.") || serviceIP.equals("0.0.0.0")
				|| ((nodeIP != null) && nodeIP.equals(serviceIP))) 
			isLocal = true;

		return isLocal;
	}


	/**
	 * Compute the size of an IP filter. Individual IP addresses and IP ranges (using "-" characters) are supported.
	 * @param ipFilter IP filter containing an IP address or an IP range
	 * @return size of the IP filter (i.e. the number of IP addresses in the range of the filter).
	 */
	public static long getIpFilterSize(String ipFilter) {
		// Each of the first four dot-separated parts is a number, an "a-b" range, or contains "*"
		// for 0-255, so the input needs at least four parts.
		int []min = {0, 0, 0, 0};
		int []max = {255, 255, 255, 255};

		String[] octets = ipFilter.split("\\.");
		for (int i = 0; i < 4; i++) {
			if (octets[i].indexOf('-') >= 0) {
				String [] s = octets[i].split("-");
				min[i] = Integer.parseInt(s[0]);
				max[i] = Integer.parseInt(s[1]);
			} else if (octets[i].indexOf('*') < 0)
				min[i] = max[i] = Integer.parseInt(octets[i]);
		}

		// The size is the product of the octet widths: "10.0.1-3.*" gives 1*1*3*256 = 768, and
		// "*.*.*.*" gives 4294967296, which is why the result is a long.
		long result = 1;
		for (int i = 0; i < 4; i++)
			result = result * (max[i] - min[i] + 1);

		return result;
	}
}
