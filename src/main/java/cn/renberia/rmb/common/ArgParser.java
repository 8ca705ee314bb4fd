package cn.renberia.rmb.common;

/**
 * Parses session arguments: -h ip:port, -u user[@vpn], optional -w password and -z (compression).
 */
public class ArgParser {

	private SessionConfiguration config = new SessionConfiguration();

	/**
	 * Returns 0 when the arguments are well formed, 1 otherwise.
	 */
	public int parse(String[] args) {
		for (int i = 0; i < args.length; i++) {
			if ("-z".equals(args[i])) {
				config.setCompression(true);
				continue;
			}
			if (i + 1 >= args.length) {
				return 1;
			}
			String value = args[++i];
			if ("-h".equals(args[i - 1])) {
				config.setHost(value);
			} else if ("-u".equals(args[i - 1])) {
				config.setRouterUserVpn(new SessionConfiguration.UserVpn(value));
			} else if ("-w".equals(args[i - 1])) {
				config.setRouterPassword(value);
			} else {
				return 1;
			}
		}
		return (config.getHost() == null || config.getRouterUserVpn() == null) ? 1 : 0;
	}

	public SessionConfiguration getConfig() {
		return config;
	}
}
