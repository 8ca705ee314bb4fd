/*
 * Holds the connection settings of one session: host, router user and VPN, password, and a
 * compression flag that starts as false.
 */
package cn.renberia.rmb.common;

/**
 * Connection settings parsed by ArgParser.
 */
public class SessionConfiguration {

	private String host;
	/**
	 * This stays null until it is set, and ArgParser reports a null value as a missing argument.
	 */
	private UserVpn routerUserVpn;
	private String routerPassword;
	private boolean compression = false;

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public UserVpn getRouterUserVpn() {
		return routerUserVpn;
	}

	public void setRouterUserVpn(UserVpn routerUserVpn) {
		this.routerUserVpn = routerUserVpn;
	}

	public String getRouterPassword() {
		return routerPassword;
	}

	public void setRouterPassword(String routerPassword) {
		this.routerPassword = routerPassword;
	}

	public boolean isCompression() {
		return compression;
	}

	public void setCompression(boolean compression) {
		this.compression = compression;
	}

	/**
	 * "user@vpn" split at the first '@'; without one, the VPN is null.
	 */
	public static class UserVpn {
		private String user;
		private String vpn;

		public UserVpn(String userVpn) {
			// Only the first '@' splits the text, so "u@v1@v2" gives user "u" and VPN "v1@v2". The
			// text "u@" gives an empty VPN rather than null, and a null argument throws a
			// NullPointerException.
			int at = userVpn.indexOf('@');
			this.user = at < 0 ? userVpn : userVpn.substring(0, at);
			this.vpn = at < 0 ? null : userVpn.substring(at + 1);
		}

		public String get_user() {
			return user;
		}

		public String get_vpn() {
			return vpn;
		}
	}
}
