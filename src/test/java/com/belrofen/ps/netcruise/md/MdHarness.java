package com.belrofen.ps.netcruise.md;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertTrue;

/**
 * Runs MD as its users do (a child java process of MDCtrl with a conf.ini of the test's), the NMS
 * stand-in and a Netcool socket, on free loopback ports, in a temporary folder.
 */
public class MdHarness {
	public static final String JAVA = System.getProperty("java.home") + "/bin/java";
	public final File dir;
	public final int controlPort = freePort();
	public final int listenPort = freePort();
	public final int netcoolPort = freePort();
	public final int testPort = freePort();
	public final int nmsPort = freePort();
	public String runMode = "NORMAL";
	/** More [MDSystem] lines of a test's, each ending in "\n". */
	public String mdSystemLines = "";
	private final List<Object> running = new ArrayList<Object>();

	public MdHarness() throws IOException {
		dir = Files.createTempDirectory("md").toFile();
	}

	public static int freePort() {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public File file(String name) {
		return new File(dir, name);
	}

	public static String read(File f) throws IOException {
		return f.exists() ? new String(Files.readAllBytes(f.toPath())) : "";
	}

	/** Writes conf.ini, with one NMS section named NMS1 when withNms is true. */
	public File conf(boolean withNms) throws IOException {
		File conf = file("conf.ini");
		String text = "[MDSystem]\npasswd_file=" + file("passwd") + "\nalarm_file=" + file("alarm.dat")
			+ "\ncommand_file=" + file("command.dat") + "\nerror_description_file="
			+ new File("etc/error.properties").getAbsolutePath() + "\nalarm_log_path=" + file("log")
			+ "\ncontrol_port=" + controlPort + "\nlisten_NMS_port=" + listenPort + "\nrun_mode=" + runMode
			+ "\n" + mdSystemLines + "[Netcool]\nNetcool_address=127.0.0.1\nNetcool_port=" + netcoolPort
			+ "\ntest_address=127.0.0.1\ntest_port=" + testPort + "\n";
		if (withNms) {
			text += "[NMS1]\nspecialty=TRANS\naddress=127.0.0.1\nremote_port=" + nmsPort + "\nlocal_port=" + freePort() + "\n";
		}
		Files.write(conf.toPath(), text.getBytes());
		return conf;
	}

	/** Starts MD with conf.ini and waits until its console port answers. */
	public Proc startMd() throws Exception {
		Proc md = startMdProcess();
		md.await("Command listener started.", 10);
		Thread.sleep(300);
		return md;
	}

	public Proc startMdProcess() throws IOException {
		return start(JAVA, "-cp", System.getProperty("java.class.path"), MDCtrl.class.getName(), file("conf.ini").getPath());
	}

	/** Starts the NMS stand-in on 127.0.0.1:nmsPort. */
	public Proc startStub() throws Exception {
		Proc stub = start(JAVA, new File("stubs/NmsStub.java").getAbsolutePath(), "127.0.0.1", "" + nmsPort, "" + listenPort);
		stub.await("listening on", 30);
		return stub;
	}

	public Proc start(String... command) throws IOException {
		Proc p = new Proc(new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start());
		running.add(p);
		return p;
	}

	/** A Netcool socket of the test on netcoolPort (or testPort). */
	public Netcool netcool(int port) throws IOException {
		Netcool n = new Netcool(port);
		running.add(n);
		return n;
	}

	/** A console session, logged in with no password (MD then lets any answer pass). */
	public Console console() throws IOException {
		return new Console("");
	}

	public Console console(String password) throws IOException {
		return new Console(password);
	}

	public void close() throws Exception {
		for (Object o : running) {
			if (o instanceof Proc) {
				((Proc) o).process.destroyForcibly().waitFor();
			} else {
				((Netcool) o).server.close();
			}
		}
		deleteAll(dir);
	}

	private static void deleteAll(File f) {
		File[] inside = f.listFiles();
		if (inside != null) {
			for (File g : inside) {
				deleteAll(g);
			}
		}
		f.delete();
	}

	/** Waits up to seconds for text to appear in what source gives. */
	static void await(StringBuffer source, String text, int seconds) throws InterruptedException {
		for (int i = 0; i < seconds * 10 && source.indexOf(text) < 0; i++) {
			Thread.sleep(100);
		}
		assertTrue("waited for [" + text + "] in:\n" + source, source.indexOf(text) >= 0);
	}

	private static Thread collect(final BufferedReader in, final StringBuffer into) {
		Thread t = new Thread() {
			public void run() {
				try {
					String line;
					while ((line = in.readLine()) != null) {
						into.append(line).append('\n');
					}
				} catch (IOException e) {
				}
			}
		};
		t.setDaemon(true);
		t.start();
		return t;
	}

	/** A child process, its output collected. */
	public static class Proc {
		public final Process process;
		private final StringBuffer out = new StringBuffer();

		Proc(Process process) {
			this.process = process;
			collect(new BufferedReader(new InputStreamReader(process.getInputStream())), out);
		}

		public String output() {
			return out.toString();
		}

		public void await(String text, int seconds) throws InterruptedException {
			MdHarness.await(out, text, seconds);
		}

		/** Types a line on the process's standard input. */
		public void type(String line) throws IOException {
			OutputStream in = process.getOutputStream();
			in.write((line + "\n").getBytes());
			in.flush();
		}

		public boolean exited(int seconds) throws InterruptedException {
			return process.waitFor(seconds, java.util.concurrent.TimeUnit.SECONDS);
		}
	}

	/** Accepts Netcool connections and keeps every line received. */
	public static class Netcool {
		final ServerSocket server;
		public final StringBuffer received = new StringBuffer();

		Netcool(int port) throws IOException {
			server = new ServerSocket(port);
			Thread t = new Thread() {
				public void run() {
					try {
						while (true) {
							Socket s = server.accept();
							collect(new BufferedReader(new InputStreamReader(s.getInputStream())), received);
						}
					} catch (IOException e) {
					}
				}
			};
			t.setDaemon(true);
			t.start();
		}

		public void await(String text, int seconds) throws InterruptedException {
			MdHarness.await(received, text, seconds);
		}
	}

	/** An operator's session on MD's control port. */
	public class Console {
		final Socket socket;
		final Reader in;
		final Writer out;
		/** What MD answered to the password, up to its first prompt. */
		public final String greeting;

		Console(String password) throws IOException {
			socket = new Socket("127.0.0.1", controlPort);
			socket.setSoTimeout(60000);
			in = new InputStreamReader(socket.getInputStream());
			out = new OutputStreamWriter(socket.getOutputStream());
			until("Please input password:");
			greeting = ask(password);
		}

		/** Sends a line and gives what MD answers up to its next prompt, or until it closes. */
		public String ask(String line) throws IOException {
			out.write(line + "\r\n");
			out.flush();
			return until(">>");
		}

		String until(String end) throws IOException {
			StringBuilder answer = new StringBuilder();
			int c;
			while ((c = in.read()) != -1) {
				answer.append((char) c);
				if (answer.toString().endsWith(end)) {
					return answer.substring(0, answer.length() - end.length());
				}
			}
			return answer.toString();
		}

		public void close() throws IOException {
			socket.close();
		}
	}
}
