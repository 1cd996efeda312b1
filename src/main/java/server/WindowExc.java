package server;

import java.io.File;

// ドキュメントルートのプログラム（.exe）を実行し、その標準出力を応答の body として送る
class WindowExc {
	String 実行ファイル;	// 要求されたパス

	void exec(HttpServer server) throws Exception {
		File file = new File(server.panel.panlInterface.currentLocalPath, 実行ファイル);
		Process process = new ProcessBuilder(file.getAbsolutePath()).start();
		process.getOutputStream().close();
		byte[] output = process.getInputStream().readAllBytes();
		process.waitFor();
		server.setSendBodyData(output);
		server.SendHeadAndBody(実行ファイル);
	}
}
