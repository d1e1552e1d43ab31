// Stands in for the web API's sign-up on the chat server: registers the account on prosody (stubs/prosody) with prosodyctl.
package com.briteno.pictalk.stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

import com.briteno.pictalk.global.GlobalConstrants;

public class ChatAccounts {
	/** The config is the one stubs/prosody/start.sh wrote under the system property pictalk.stubs.dir (default target/stubs). */
	public static void create(String user, String password) {
		File cfg = new File(System.getProperty("pictalk.stubs.dir", "target/stubs"), "prosody/prosody.cfg.lua");
		try {
			Process p = new ProcessBuilder("prosodyctl", "--config", cfg.getAbsolutePath(), "register", user,
					GlobalConstrants.server_domain, password).redirectErrorStream(true).start();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			InputStream in = p.getInputStream();
			byte[] buf = new byte[1024];
			for (int n; (n = in.read(buf)) > 0; )
				out.write(buf, 0, n);
			if (p.waitFor() != 0)
				throw new IllegalStateException("prosodyctl register " + user + ": " + out);
		} catch (Exception e) {
			throw e instanceof RuntimeException ? (RuntimeException) e : new IllegalStateException(e);
		}
	}
}
