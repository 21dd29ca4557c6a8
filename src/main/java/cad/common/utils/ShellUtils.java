/*
 * Runs commands in a new su or sh process by writing them to its stdin, then, if asked, reads
 * stdout and stderr, and waits for it to exit. All overloads lead to the String[] version, with
 * isNeedResultMsg defaulting to true. The CommandResult holds the exit code, which stays -1 when
 * nothing runs or an exception comes before waitFor returns.
 */
package cad.common.utils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.util.List;

public class ShellUtils {

	private ShellUtils() {
		// Throwing here means even reflective construction fails; the class is used only through
		// static methods.
		throw new UnsupportedOperationException("u can't instantiate me...");
	}

	/**
	 * 执行命令
	 * 
	 * @param command 命令
	 * @param isRoot 是否需要root权限执行命令
	 * @return 返回执行命令的结果
	 */
	public static CommandResult execCmd(String command, boolean isRoot) {
		return execCmd(new String[] { command }, isRoot, true);
	}

	/**
	 * 执行命令
	 * 
	 * @param commands 命令列表
	 * @param isRoot 是否需要root权限执行命令
	 * @return 返回执行命令的结果
	 */
	public static CommandResult execCmd(List<String> commands, boolean isRoot) {
		// A null list becomes a null array, which the final overload turns into result -1 with
		// null messages.
		return execCmd(commands == null ? null : commands.toArray(new String[] {}), isRoot, true);
	}

	/**
	 * 执行命令
	 * 
	 * @param commands 命令数组
	 * @param isRoot 是否需要root权限执行命令
	 * @return 返回执行命令的结果
	 */
	public static CommandResult execCmd(String[] commands, boolean isRoot) {
		return execCmd(commands, isRoot, true);
	}

	/**
	 * 执行命令
	 * 
	 * @param command 命令
	 * @param isRoot 是否需要root权限执行命令
	 * @param isNeedResultMsg 是否需要执行结果
	 * @return 返回执行命令的结果
	 */
	public static CommandResult execCmd(String command, boolean isRoot, boolean isNeedResultMsg) {
		return execCmd(new String[] { command }, isRoot, isNeedResultMsg);
	}

	/**
	 * 执行命令
	 * 
	 * @param commands 命令列表
	 * @param isRoot 是否需要root权限执行命令
	 * @return 返回执行命令的结果
	 * @param isNeedResultMsg 是否需要执行结果
	 */
	public static CommandResult execCmd(List<String> commands, boolean isRoot, boolean isNeedResultMsg) {
		return execCmd(commands == null ? null : commands.toArray(new String[] {}), isRoot, isNeedResultMsg);
	}

	/**
	 * 执行命令
	 * 
	 * @param commands 命令数组
	 * @param isRoot 是否需要root权限执行命令
	 * @return 返回执行命令的结果
	 * @param isNeedResultMsg 是否需要执行结果
	 */
	public static CommandResult execCmd(String[] commands, boolean isRoot, boolean isNeedResultMsg) {
		int result = -1;
		// No process starts for null or empty input.
		if (commands == null || commands.length == 0) {
			return new CommandResult(result, null, null);
		}
		Process process = null;
		BufferedReader successResult = null;
		BufferedReader errorResult = null;
		StringBuilder successMsg = null;
		StringBuilder errorMsg = null;
		DataOutputStream os = null;
		try {
			// One shell process serves all commands, so state such as a changed directory carries
			// over to later lines.
			process = Runtime.getRuntime().exec(isRoot ? "su" : "sh");
			os = new DataOutputStream(process.getOutputStream());
			for (String command : commands) {
				if (command == null) {
					continue;
				}
				// Null entries are skipped; each command is encoded with the platform default
				// charset and ended with a newline.
				os.write(command.getBytes());
				os.writeBytes("\n");
				os.flush();
			}
			// Without this exit line the shell keeps reading stdin and waitFor would block.
			os.writeBytes("exit\n");
			os.flush();

			if (isNeedResultMsg) {
				successMsg = new StringBuilder();
				errorMsg = new StringBuilder();

				successResult = new BufferedReader(new InputStreamReader(process.getInputStream()));
				errorResult = new BufferedReader(new InputStreamReader(process.getErrorStream()));
				String s;
				// Lines are joined with no separator, so output lines a and b become ab; stdout is
				// read fully before stderr.
				while ((s = successResult.readLine()) != null) {
					successMsg.append(s);
				}
				while ((s = errorResult.readLine()) != null) {
					errorMsg.append(s);
				}
			}
			// The shell's exit status, which after a bare exit is the status of the last command
			// run. Waited for after the output is read, so a full pipe can't stall the shell.
			result = process.waitFor();
		} catch (Exception e) {
			// Exceptions are swallowed; the messages stay null if the failure came before the
			// builders were created.
			e.printStackTrace();
		} finally {
			// Runs on every path, closing the streams and destroying the process even after an
			// exception.
			CloseUtils.closeIO(os, successResult, errorResult);
			if (process != null) {
				process.destroy();
			}
		}
		return new CommandResult(result, successMsg == null ? null : successMsg.toString(),
				errorMsg == null ? null : errorMsg.toString());
	}

	/**
	 * 返回的命令结果
	 */
	public static class CommandResult {
		/** 成功= 0 */
		public int result;
		/** 消息执行成功  */
		public String successMsg;
		/** 如果执行失败消息  */
		public String errorMsg;

		public CommandResult(int result, String successMsg, String errorMsg) {
			this.result = result;
			this.successMsg = successMsg;
			this.errorMsg = errorMsg;
		}
	}
}
