/*
 * Runs a class's public static main(String[]) for a request path ending in ".class" and sends what
 * that main printed as the response body. isJavaMainExc tests whether a class qualifies. exec
 * loads the class through the server's cgiClass and captures the output, then passes the bytes to
 * setSendBodyData before calling SendHeadAndBody.
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

// static main を持つクラスを実行し、その標準出力を応答の body として送る
class JavaMainExc {

	/**
	 * getMethod sees only public methods, inherited ones included, so a non-public main gives
	 * false just as a missing one does.
	 */
	static boolean isJavaMainExc(Class c) {
		try {
			Method main = c.getMethod("main", String[].class);
			return Modifier.isStatic(main.getModifiers());
		} catch (NoSuchMethodException e) {
			return false;
		}
	}

	void exec(HttpServer server, String path) throws Exception {
		// Everything from the first ".class" on is cut, so "dir/Hello.class" loads "dir/Hello". A
		// path without ".class" makes substring throw.
		Class c = server.cgiClass(path.substring(0, path.indexOf(".class")));
		Method main = c.getMethod("main", String[].class);
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		synchronized (JavaMainExc.class) {	// System.out は一つなので、差し替えは一度に一つの接続だけ
			PrintStream out = System.out;
			Thread thread = Thread.currentThread();
			// この接続のスレッドの出力だけを buf へ、他のスレッドの出力は元の System.out へ
			System.setOut(new PrintStream(new OutputStream() {
				public void write(int b) throws IOException {
					(Thread.currentThread() == thread ? buf : out).write(b);
				}
			}, true));
			try {
				// The receiver is null because main is static. The cast passes the empty array as
				// the single argument instead of spreading it as varargs.
				main.invoke(null, (Object) new String[0]);
			} finally {
				// System.out is restored even if main throws, so later output from every thread
				// goes to the console again. The exception then propagates and no body is sent.
				System.setOut(out);
			}
		}
		server.setSendBodyData(buf.toByteArray());
		server.SendHeadAndBody(path);
	}
}
