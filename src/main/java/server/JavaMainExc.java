package server;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

// static main を持つクラスを実行し、その標準出力を応答の body として送る
class JavaMainExc {

	static boolean isJavaMainExc(Class c) {
		try {
			Method main = c.getMethod("main", String[].class);
			return Modifier.isStatic(main.getModifiers());
		} catch (NoSuchMethodException e) {
			return false;
		}
	}

	void exec(HttpServer server, String path) throws Exception {
		Class c = Class.forName(path.substring(0, path.indexOf(".class")));
		Method main = c.getMethod("main", String[].class);
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			main.invoke(null, (Object) new String[0]);
		} finally {
			System.setOut(out);
		}
		server.setSendBodyData(buf.toByteArray());
		server.SendHeadAndBody(path);
	}
}
