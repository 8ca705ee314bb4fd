// Stand-in for the GSL lookup service (see the project README): own code, answers from a table file.
package stubs;

import cn.renberia.rmb.api.RMB;
import cn.renberia.rmb.api.RequestHandler;
import cn.renberia.rmb.api.Util;
import cn.renberia.rmb.message.AppHeader;
import cn.renberia.rmb.message.Message;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Answers the target-DCN lookups of gsl/GSLClient, registered through RMB itself as service
 * 12300009, DCN GSL, scenario 01. A request is: 1, then orgId, selfDCN, service or event id and
 * scenario, each as a length byte and its bytes, then the org flag byte. The answer is 1, the ret
 * code (0 success, 1 not existing service, 2 not available), and on success the org flag, and for
 * flag 2 the DCN's length byte and its bytes.
 * Usage: GslService [table file, default stubs/gsl.properties]
 */
public class GslService extends RequestHandler {
	private static final long serialVersionUID = 1L;

	private final Properties table = new Properties();
	private final AtomicInteger lookups = new AtomicInteger();

	public GslService(String tableFile) throws IOException {
		InputStream in = new FileInputStream(tableFile);
		try {
			table.load(in);
		} finally {
			in.close();
		}
		setDestination(Util.createSimpleDestination("12300009", "01", "GSL"));
	}

	public static void main(String[] args) throws Exception {
		GslService gsl = new GslService(args.length > 0 ? args[0] : "stubs/gsl.properties");
		RMB.registerRequestHandler(gsl);
		System.out.println("GSL stand-in answering on " + gsl.getDestination().getName());
	}

	/** How many lookups were answered. */
	public int getLookups() {
		return lookups.get();
	}

	@Override
	public Message handle(Message request) {
		lookups.incrementAndGet();
		byte[] in = request.getContent().getBytes(StandardCharsets.UTF_8);
		String[] fields = new String[4];
		int at = 1;
		for (int i = 0; i < fields.length; i++) {
			int length = in[at++];
			fields[i] = new String(in, at, length, StandardCharsets.UTF_8);
			at += length;
		}
		String entry = table.getProperty(fields[2] + "." + fields[3]);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(1);
		if (entry == null) {
			out.write(1);
		} else if ("unavailable".equals(entry.trim())) {
			out.write(2);
		} else {
			String[] flagAndDcn = entry.split(",");
			int flag = Integer.parseInt(flagAndDcn[0].trim());
			out.write(0);
			out.write(flag);
			if (flag == 2) {
				byte[] dcn = flagAndDcn[1].trim().getBytes(StandardCharsets.UTF_8);
				out.write(dcn.length);
				out.write(dcn, 0, dcn.length);
			}
		}
		return Util.createReplyMessage(request.getSysHeader(), new AppHeader(), request.getReplyTo(),
				new String(out.toByteArray(), StandardCharsets.UTF_8));
	}
}
