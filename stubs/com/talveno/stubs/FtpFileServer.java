/*
 * Stand-in for an FTP server that FTPStream transfers with (ftp:// URLs in url_list).
 * Apache FtpServer (org.apache.ftpserver:ftpserver-core) on 127.0.0.1 over one folder, with one
 * user who may read and write there (downloads, uploads, REST, SIZE, MDTM, MFMT, RNFR/RNTO).
 *
 *   FtpFileServer --root <dir> [--port 2121] [--user talveno] [--password secret]
 */
package com.talveno.stubs;

import java.io.File;
import java.util.Collections;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

public class FtpFileServer {

	/** Starts a server on 127.0.0.1:port (0 is not allowed by FtpServer: pick a free port first). */
	public static FtpServer start(int port, File root, String user, String password) throws Exception {
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(port);
		UserManager users = new PropertiesUserManagerFactory().createUserManager();
		BaseUser u = new BaseUser();
		u.setName(user);
		u.setPassword(password);
		u.setHomeDirectory(root.getAbsolutePath());
		u.setAuthorities(Collections.singletonList(new WritePermission()));
		users.save(u);
		FtpServerFactory factory = new FtpServerFactory();
		factory.addListener("default", listener.createListener());
		factory.setUserManager(users);
		FtpServer server = factory.createServer();
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		int port = 2121;
		File root = null;
		String user = "talveno", password = "secret";
		for (int i = 0; i + 1 < args.length; i += 2) {
			switch (args[i]) {
			case "--port": port = Integer.parseInt(args[i + 1]); break;
			case "--root": root = new File(args[i + 1]); break;
			case "--user": user = args[i + 1]; break;
			case "--password": password = args[i + 1]; break;
			default: root = null; i = args.length;
			}
		}
		if (root == null || !root.isDirectory()) {
			System.err.println("usage: FtpFileServer --root <dir> [--port 2121] [--user talveno] [--password secret]");
			System.exit(2);
		}
		start(port, root, user, password);
		System.out.println("Serving " + root.getAbsolutePath() + " at ftp://" + user + ":" + password + "@127.0.0.1:" + port + "/");
	}
}
