// Stand-in for the plugs and their cloud relay, for the tests only; see the class comment and README.md.
package standin;

import ch.ethz.inf.vs.californium.coap.CoAP.ResponseCode;
import ch.ethz.inf.vs.californium.network.CoAPEndpoint;
import ch.ethz.inf.vs.californium.server.Server;
import ch.ethz.inf.vs.californium.server.resources.CoapExchange;
import ch.ethz.inf.vs.californium.server.resources.Resource;
import ch.ethz.inf.vs.californium.server.resources.ResourceBase;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Wi-Fi plugs and their cloud relay, for the tests; neither the device nor the
 * relay is rebuilt. Each plug keeps its token, key, state, lock, timer records and info text and
 * answers from them, on an address of its own (127.0.0.2, 127.0.0.3, ...) that no plug had before
 * in this run: the app's CoAP client retransmits a request that got no answer for up to a minute,
 * and a plug of a later test must not take a retransmission meant for one of an earlier test:
 * <ul>
 * <li>UDP on 127.0.0.1 port 6754: a datagram that begins with "whois" gets from every plug that
 * is plugged in its 16-character token and one state byte (0 off, 1 on), sent to the sender.</li>
 * <li>CoAP on the plug's address, port 5683: s0, key, lock, crontab and info, the key in the query
 * k=. A wrong key gives 4.01; info asks for none.</li>
 * <li>CoAP on 127.0.0.1 port 5683, the relay: the same under R/&lt;token&gt;/, where a token it
 * doesn't know, or a plug that is unplugged, gives 4.04 and a locked plug 4.03.</li>
 * </ul>
 */
public class PlugStandIn {

	public static final int WHOIS_PORT = 6754;
	public static final int COAP_PORT = 5683;

	/** One plug; the tests read and set its state. */
	public class Plug {
		public final String token;
		public final InetAddress address;
		public volatile String key;
		public volatile boolean on;
		public volatile byte lock;
		public volatile byte[] records = new byte[0];
		public volatile String info = "";
		/** How many milliseconds the plug takes to answer a CoAP request. */
		public volatile long delay;
		private volatile Server server;

		Plug(String token, String key, boolean on, InetAddress address) {
			this.token = token;
			this.key = key;
			this.on = on;
			this.address = address;
		}

		/** The plug loses power: it answers neither whois nor CoAP, and the relay loses it. */
		public void unplug() {
			if (server != null) {
				server.destroy();
				server = null;
			}
		}

		void plugIn() {
			server = new Server();
			server.addEndpoint(new CoAPEndpoint(new InetSocketAddress(address, COAP_PORT)));
			for (String name : new String[] { "s0", "key", "lock", "crontab", "info" }) {
				server.add(new PlugResource(name, this, false));
			}
			server.start();
		}

		/** Answers a request whose key and relay rules have passed. */
		void answer(String resource, CoapExchange exchange) {
			boolean put = exchange.getRequestCode() == ch.ethz.inf.vs.californium.coap.CoAP.Code.PUT;
			byte[] payload = exchange.getRequestPayload();
			String text = payload == null ? "" : new String(payload, StandardCharsets.UTF_8);
			if (resource.equals("s0")) {
				if (!put) {
					exchange.respond(ResponseCode.CONTENT, on ? "1" : "0");
				} else if (text.equals("s=1") || text.equals("s=0")) {
					on = text.equals("s=1");
					exchange.respond(ResponseCode.CHANGED);
				} else {
					exchange.respond(ResponseCode.BAD_REQUEST);
				}
			} else if (resource.equals("key")) {
				if (put && text.startsWith("k=")) {
					key = text.substring(2);
					exchange.respond(ResponseCode.CHANGED);
				} else {
					exchange.respond(put ? ResponseCode.BAD_REQUEST : ResponseCode.METHOD_NOT_ALLOWED);
				}
			} else if (resource.equals("lock")) {
				if (!put) {
					exchange.respond(ResponseCode.CONTENT, new byte[] { lock });
				} else if (payload != null && payload.length == 1) {
					lock = payload[0];
					exchange.respond(ResponseCode.CHANGED);
				} else {
					exchange.respond(ResponseCode.BAD_REQUEST);
				}
			} else if (resource.equals("crontab")) {
				if (!put) {
					exchange.respond(ResponseCode.CONTENT, records);
				} else if (payload == null || payload.length % 16 == 0) {
					records = payload == null ? new byte[0] : payload;
					exchange.respond(ResponseCode.CHANGED);
				} else {
					exchange.respond(ResponseCode.BAD_REQUEST);
				}
			} else if (!put) {
				exchange.respond(ResponseCode.CONTENT, info);
			} else {
				exchange.respond(ResponseCode.METHOD_NOT_ALLOWED);
			}
		}
	}

	/** One of a plug's resources, on the plug itself or through the relay. */
	private class PlugResource extends ResourceBase {
		private final Plug plug;
		private final boolean relayed;

		PlugResource(String name, Plug plug, boolean relayed) {
			super(name);
			this.plug = plug;
			this.relayed = relayed;
		}

		@Override
		public void handleGET(CoapExchange exchange) {
			handle(exchange);
		}

		@Override
		public void handlePUT(CoapExchange exchange) {
			handle(exchange);
		}

		private void handle(CoapExchange exchange) {
			try {
				Thread.sleep(plug == null ? 0 : plug.delay);
			} catch (InterruptedException e) {
				return;
			}
			if (relayed && (plug == null || plug.server == null)) {
				exchange.respond(ResponseCode.NOT_FOUND);
			} else if (relayed && plug.lock != 0) {
				exchange.respond(ResponseCode.FORBIDDEN);
			} else if (!getName().equals("info") && !plug.key.equals(queryKey(exchange))) {
				exchange.respond(ResponseCode.UNAUTHORIZED);
			} else {
				plug.answer(getName(), exchange);
			}
		}
	}

	private static String queryKey(CoapExchange exchange) {
		for (String query : exchange.getRequestOptions().getURIQueries()) {
			if (query.startsWith("k=")) {
				return query.substring(2);
			}
		}
		return null;
	}

	/** How many plugs all stand-ins of this run have plugged in. */
	private static int plugged;

	private final List<Plug> plugs = new CopyOnWriteArrayList<Plug>();
	private final Server relay;
	private final DatagramSocket whois;

	public PlugStandIn() throws SocketException {
		relay = new Server();
		relay.addEndpoint(new CoAPEndpoint(new InetSocketAddress(InetAddress.getLoopbackAddress(), COAP_PORT)));
		relay.add(new ResourceBase("R") {
			@Override
			public Resource getChild(final String token) {
				return new ResourceBase(token) {
					@Override
					public Resource getChild(String name) {
						return new PlugResource(name, find(token), true);
					}
				};
			}
		});
		relay.start();
		whois = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), WHOIS_PORT));
		Thread listener = new Thread(new Runnable() {
			@Override
			public void run() {
				listen();
			}
		}, "plug-whois");
		listener.setDaemon(true);
		listener.start();
	}

	/** Plugs in a new plug at the next address of the run; the token has 16 characters. */
	public Plug addPlug(String token, String key, boolean on) throws IOException {
		byte[] address = { 127, 0, (byte) (plugged / 250), (byte) (2 + plugged % 250) };
		plugged++;
		Plug plug = new Plug(token, key, on, InetAddress.getByAddress(address));
		plug.plugIn();
		plugs.add(plug);
		return plug;
	}

	public Plug find(String token) {
		for (Plug plug : plugs) {
			if (plug.token.equals(token)) {
				return plug;
			}
		}
		return null;
	}

	private void listen() {
		byte[] buffer = new byte[64];
		while (!whois.isClosed()) {
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			try {
				whois.receive(packet);
			} catch (IOException e) {
				return;
			}
			if (!new String(packet.getData(), 0, Math.min(5, packet.getLength()), StandardCharsets.US_ASCII).equals("whois")) {
				continue;
			}
			for (Plug plug : plugs) {
				if (plug.server == null) {
					continue;
				}
				byte[] reply = new byte[17];
				System.arraycopy(plug.token.getBytes(StandardCharsets.US_ASCII), 0, reply, 0, 16);
				reply[16] = (byte) (plug.on ? 1 : 0);
				try (DatagramSocket from = new DatagramSocket(new InetSocketAddress(plug.address, 0))) {
					from.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
				} catch (IOException e) {
					// the app's socket went away; the next whois is answered again
				}
			}
		}
	}

	public void close() {
		whois.close();
		relay.destroy();
		for (Plug plug : plugs) {
			plug.unplug();
		}
	}
}
