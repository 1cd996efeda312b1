/*
 * Runs an executable under the document root for the requested path and sends its standard output
 * as the response body. Callers set 実行ファイル before calling exec. The path is resolved against
 * currentLocalPath and checked with inRoot, then the process is started, read to the end and
 * waited for.
 */
package server;

import java.io.File;
import java.io.FileNotFoundException;

// ドキュメントルートのプログラム（.exe）を実行し、その標準出力を応答の body として送る
class WindowExc {
	String 実行ファイル;	// 要求されたパス

	void exec(HttpServer server) throws Exception {
		File file = new File(server.panel.panelInterface.currentLocalPath, 実行ファイル);
		if (!server.inRoot(file)) {
			throw new FileNotFoundException(実行ファイル);	// ドキュメントルートの外は実行しない
		}
		// エラー出力はサーバーのコンソールへ（パイプが詰まって止まらないように）
		Process process = new ProcessBuilder(file.getAbsolutePath()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		try {
			// Closing stdin at once gives the child end-of-input, so a program that reads input
			// does not wait forever.
			process.getOutputStream().close();
			// Reads until the child closes its output, and waitFor then waits for the process to
			// finish.
			byte[] output = process.getInputStream().readAllBytes();
			process.waitFor();
			server.setSendBodyData(output);
		} finally {
			process.destroy();	// 途中で失敗しても子プロセスとそのストリームを残さない
		}
		// The requested relative path is passed here, not the absolute one.
		server.SendHeadAndBody(実行ファイル);
	}
}
