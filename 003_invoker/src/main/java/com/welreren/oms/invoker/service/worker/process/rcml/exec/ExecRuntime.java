/*
 * Runs one external process in a working directory and captures its standard output and error into
 * the files "std.out" and "std.error" there. The command comes from an argument list, or from a
 * legacy command string that is turned into arguments according to a parser mode. Before the
 * process starts, getProcess writes a trace of the command into std.out, truncating that file. Two
 * StreamWriter threads then append the process's stdout and stderr to the files while execute
 * waits for the exit code. execute may succeed once per instance; destroy shares the instance lock
 * and the interrupted flag with the process start.
 */
package com.welreren.oms.invoker.service.worker.process.rcml.exec;

import com.welreren.oms.util.Streams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ExecRuntime {

	/**
	 * Read once when the class loads; only used to decide whether the winquotes mode adds quoting.
	 */
	private static final String OS_NAME = System.getProperty("os.name");

	private static Log log = LogFactory.getLog("eoms.invoker.rcml.exec");
	
	/** входящие параметры */

	private File workDir;

	/**
	 * Variables added on top of the inherited environment, with the same key overriding the
	 * inherited value. The map is held by reference, so caller changes made before execute still
	 * take effect.
	 */
	private Map<String, String> environment;

	/** legacy, {@link ExecRuntime#command} и {@link ExecRuntime#parserMode} */
	private String command;

	/** актуальный вариант, должен быть либо NULL, либо иметь хотя бы один параметр */
	private List<String> commandLineArguments;

	/**
	 * Launcher split on single whitespace characters; only the eoms-1.3-shell mode uses it.
	 */
	private String shellCommand;

	/** запущенный процесс */

	private Process process;

	/** результаты */

	private File errorFile;

	private File outFile;

	/**
	 * Stays null if starting or waiting fails; testReturnCode then matches against the text
	 * "NULL".
	 */
	private Integer exitValue;

	/**
	 * Milliseconds since execute began; set in a finally block, so it is recorded on failure too.
	 */
	private Long executionTime;

	private StreamWriter errorWriter;

	/**
	 * Copies the process's standard output (its input stream) into std.out.
	 */
	private StreamWriter inputWriter;

	/** вспомогательные */

	private boolean interrupted;

	/**
	 * Null for the argument-list constructor, which makes the trace line read "rcml tags".
	 */
	private String parserMode;

	/** конструкторы */

	public ExecRuntime(List<String> aCommandLineArguments, File aWorkDir, Map<String, String> aEnvironment) {

		this(aWorkDir, aEnvironment);

		// Rejecting null or empty lists here means getProcess always takes its first branch for
		// this constructor.
		if (aCommandLineArguments == null) {
			throw new IllegalArgumentException("command line arguments can not be NULL");
		}
		if (aCommandLineArguments.size() == 0) {
			throw new IllegalArgumentException("command line arguments can not be empty");
		}

		commandLineArguments = aCommandLineArguments;
		parserMode = null;
	}

	public ExecRuntime(String aCommand, File aWorkDir, Map<String, String> aEnvironment, String aParserMode, String aShellCommand) {

		this(aWorkDir, aEnvironment);

		if (aCommand == null) {
			throw new IllegalArgumentException("command can not be NULL");
		}

		command = aCommand;
		parserMode = aParserMode;
		shellCommand = aShellCommand;
	}

	/**
	 * Shared checks for both constructors; a missing work directory is created, and failure to
	 * create it is an error.
	 */
	private ExecRuntime(File aWorkDir, Map<String, String> aEnvironment) {

		if (aWorkDir == null) {
			throw new IllegalArgumentException("work-dir can not be NULL");
		}
		if (!aWorkDir.exists() && !aWorkDir.mkdirs()) {
			throw new IllegalArgumentException("work-dir does not exist and can not be created: " + aWorkDir.getAbsolutePath());
		}

		if (aEnvironment == null) {
			throw new IllegalArgumentException("environment variables map can not be NULL");
		}
		environment = aEnvironment;

		workDir = aWorkDir;
		interrupted = false;
	}

	/** external interface */

	public void destroy() {
		// Uses the same lock as the process start in execute, so destroy either sets the flag
		// before the start, making execute refuse to run, or finds the process already assigned.
		synchronized (this) {
			interrupted = true;
			tearDown();
		}
	}

	private void destroyProcess() {
		if (process != null) {
			try {

				Streams.closeSilently(process.getInputStream());
				Streams.closeSilently(process.getOutputStream());
				Streams.closeSilently(process.getErrorStream());

				process.destroy();
			} catch (Throwable t) {
				log.warn("can not force process's destory", t);
			}
		}
	}

	private void tearDown() {

		// Writers are stopped first: each writer's source stream is closed and its thread joined,
		// with no time limit, before the process is destroyed.
		closeWriters();

		destroyProcess();
	}

	private void closeWriters() {

		if (errorWriter != null) {
			try {
				errorWriter.inputStream.close();
				errorWriter.join();
			} catch (Throwable t) {
				log.warn("can not join std.error-writer process", t);
			}
		}

		if (inputWriter != null) {
			try {
				inputWriter.inputStream.close();
				inputWriter.join();
			} catch (Throwable t) {
				log.warn("can not join std.out-writer process", t);
			}
		}
	}

	public Integer getReturnCode() {
		return getExitValue();
	}

	/**
	 * The whole string must match, e.g. exit 0 with "0|1" is true; exit 10 with "1" is false.
	 */
	public boolean testReturnCode(String aRegExp) {
		String exitValue = (getExitValue() == null ? "NULL" : getExitValue().toString());

		return exitValue.matches(aRegExp);
	}

	public Long getExecutionTime() {
		return executionTime;
	}

	public Integer getExitValue() {
		return exitValue;
	}

	public File getWorkDir() {
		return workDir;
	}

	public File getStandartError() {
		return errorFile;
	}

	public File getStandartOut() {
		return outFile;
	}

	public void execute() throws Exception {

		long start = System.currentTimeMillis();

		try {

			errorFile = new File(workDir, "std.error");
			outFile = new File(workDir, "std.out");

			// The interrupted flag and the null check on process together let each instance start
			// at most one process.
			synchronized (this) {
				if (interrupted) {
					throw new RuntimeException("this execution-runtime already interrupted");
				}

				if (process != null) {
					throw new RuntimeException("this execution-runtime already executed");
				}

				process = getProcess();
			}

			// Append mode keeps the trace header that getProcess already wrote at the top of
			// std.out. The streams are closed when this block ends, after the writers have been
			// joined.
			try (OutputStream errorOutput = new FileOutputStream(errorFile, true); OutputStream resultOutput = new FileOutputStream(outFile, true)) {

				errorWriter = new StreamWriter(errorOutput, process.getErrorStream());
				errorWriter.start();

				inputWriter = new StreamWriter(resultOutput, process.getInputStream());
				inputWriter.start();

				// The writers may still be copying buffered output after the exit, so they are
				// joined next.
				exitValue = process.waitFor();

				// ожидаем писателей

				joinSilently(errorWriter);
				joinSilently(inputWriter);
			}

		} finally {
			// Also runs when starting the process failed, while the writers are still null;
			// closeWriters and destroyProcess skip null values.
			tearDown();
			executionTime = System.currentTimeMillis() - start;
		}
	}

	private Process getProcess() throws Exception {

		/** правильный вариант, массив параметров командной строки */
		if (commandLineArguments != null && commandLineArguments.size() > 0) {

			traceExecutionCommand(outFile, commandLineArguments);

			ProcessBuilder pb = new ProcessBuilder(commandLineArguments).directory(workDir);

			pb.environment().putAll(environment);

			return pb.start();
		}

		/** старый вариант */
		if (command != null) {

			// Runtime.exec splits the raw string on whitespace itself. Its environment array
			// replaces the inherited environment, so the system variables are merged in first and
			// the own entries override them.
			if ("eoms-1.2".equalsIgnoreCase(parserMode)) {

				traceExecutionCommand(outFile, command, parserMode);

				Map<String, String> env = new HashMap<>();

				env.putAll(System.getenv());
				env.putAll(environment);

				return Runtime.getRuntime().exec(command, createEnvArray(env), workDir);
			}

			// A null parser mode makes getProcessArguments throw IllegalArgumentException.
			List<String> arguments = getProcessArguments(parserMode);

			traceExecutionCommand(outFile, arguments, parserMode);

			ProcessBuilder pb = new ProcessBuilder(arguments).directory(workDir);

			pb.environment().putAll(environment);

			return pb.start();
		}

		throw new IllegalStateException("command is not set and commandLineArguments are either not set or empty");
	}

	/**
	 * Builds entries in the "KEY=value" form that Runtime.exec expects.
	 */
	private String[] createEnvArray(Map<String, String> aEnvMap) {

		List<String> result = new ArrayList<>();

		for (Map.Entry<String, String> kv : aEnvMap.entrySet()) {
			result.add(kv.getKey() + "=" + kv.getValue());
		}

		return result.toArray(new String[result.size()]);
	}

	private List<String> getProcessArguments(String aParserMode) throws Exception {

		if (aParserMode == null) {
			throw new IllegalArgumentException("parser mode can't be null");
		}

		switch (aParserMode) {
			case "eoms-1.3":
			case "eoms-1.3-winquotes":

				return parseInputToCommandAndParams(command, aParserMode);

			case "eoms-1.3-shell":

				return createShellArguments(command);

			default:

				throw new IllegalArgumentException(
						"unknown parser mode " + aParserMode);
		}
	}

	private List<String> createShellArguments(String aCommandString) {
		if (shellCommand == null) {
			throw new IllegalStateException("shell command string can't be null");
		}

		List<String> arguments = new ArrayList<>();

		// E.g. shellCommand "sh -c" and command "ls -l" give [sh, -c, ls -l]. Two adjacent spaces
		// in shellCommand produce an empty element.
		Collections.addAll(arguments, shellCommand.split("\\s"));
		arguments.add(aCommandString);

		return arguments;
	}

	private List<String> parseInputToCommandAndParams(String aInput, String aParserMode) {
		List<String> result = new ArrayList<>();

		// Group 1 holds the text of a double-quoted section without its quotes. Otherwise a token
		// is a run of characters that are neither whitespace nor quotes, and it may include
		// whitespace that follows a backslash. E.g. run "a b" c\ d gives [run, a b, c d]. "" gives
		// an empty argument.
		Pattern regex = Pattern.compile("\"([^\"]*)\"|([^\\s\"]|(?<=\\\\)\\s)+");
		Matcher regexMatcher = regex.matcher(aInput);

		Pattern winRegex = Pattern.compile("\\s|\\||,");
		boolean isWindows = OS_NAME.startsWith("Windows");

		while (regexMatcher.find()) {
			String arg = regexMatcher.group(1) != null ? regexMatcher.group(1) : regexMatcher.group().replace("\\ ", " ");
			// Only on Windows: an argument that is blank or contains whitespace, "|" or "," is
			// wrapped in quotes, e.g. a,b becomes "a,b". On other systems this mode behaves like
			// eoms-1.3.
			if (isWindows && "eoms-1.3-winquotes".equalsIgnoreCase(aParserMode)) {
				Matcher m = winRegex.matcher(arg);
				if (arg.trim().length() == 0 || m.find()) {
					arg = "\"" + arg + "\"";
				}
			}
			result.add(arg);
		}

		return result;
	}

	private static void joinSilently(StreamWriter aWriter) {
		if (aWriter != null) {
			try {
				aWriter.join();
			} catch (Throwable e) {
			}
		}
	}

	private void traceExecutionCommand(File aFile, String aCommand, String aParsingMode) throws Exception {

		List<String> args = new ArrayList<>();

		args.add(aCommand);

		traceExecutionCommand(aFile, args, aParsingMode);
	}

	private void traceExecutionCommand(File aFile, List<String> aArguments) throws Exception {
		traceExecutionCommand(aFile, aArguments, null);
	}

	/**
	 * PrintWriter on a File truncates it. The output is one line such as "[ls] [-l] | eoms-1.3"
	 * followed by a marker line, which later appended output follows.
	 */
	private void traceExecutionCommand(File aFile, List<String> aArguments, String aParsingMode) throws Exception {

		try (PrintWriter writer = new PrintWriter(aFile)) {

			List<String> args = new ArrayList<>();

			for (String arg : aArguments) {
				args.add("[" + arg + "]");
			}

			String mode = aParsingMode == null ? "rcml tags" : aParsingMode;

			writer.println(String.join(" ", args) + " | " + mode);
			writer.println("----------EOMS-END----------");
		}
	}

	/**
	 * Copies one input stream into one output stream on its own thread until end of stream. It
	 * closes both channels when the copy ends, whether normally or through an error, which is only
	 * logged.
	 */
	private static class StreamWriter implements Runnable {

		private ReadableByteChannel input;

		private InputStream inputStream;

		private WritableByteChannel output;

		/**
		 * Null until start; start throws if a thread is already set, so each instance runs only
		 * once.
		 */
		private Thread thread;

		public StreamWriter(OutputStream aOutput, InputStream aInput) throws IOException {
			output = Channels.newChannel(aOutput);
			input = Channels.newChannel(aInput);
			inputStream = aInput;
		}

		private void doRun() throws Exception {

			ByteBuffer buffer = ByteBuffer.allocateDirect(16 * 1024);

			int bytesRead;
			// Each read appends to the buffer from its current position; the buffer is emptied
			// after every read, so each read starts from position zero.
			while ((bytesRead = input.read(buffer)) != -1) {
				drainBuffer(buffer);
			}
		}

		/**
		 * flip limits the buffer to the bytes just read. write may take only part of them, hence
		 * the loop, and clear prepares the buffer for the next read.
		 */
		private void drainBuffer(ByteBuffer aBuffer) throws IOException {

			// prepare buffer for draining;
			aBuffer.flip();

			// drain...
			while (aBuffer.hasRemaining()) {
				output.write(aBuffer);
			}

			// clear buffer for usage
			aBuffer.clear();
		}

		private void tearDown() {
			Streams.closeSilently(input);
			Streams.closeSilently(output);
		}

		/**
		 * Waits without a timeout; an interrupt or any other error while waiting is ignored.
		 */
		public void join() {
			if (thread != null) {
				try {
					thread.join();
				} catch (Throwable e) {
				}
			}
		}

		public void start() {
			if (thread != null) {
				throw new RuntimeException("this instance already started: " + thread);
			}
			thread = new Thread(this);
			thread.setName("stream-writer@" + thread.hashCode());
			thread.start();
		}

		@Override
		public void run() {
			try {

				doRun();

			} catch (Throwable t) {
				log.error("unexpected error in stream-writer", t);
			} finally {
				tearDown();
			}
		}
	}

	/**
	 * Decodes with the platform default charset; the text includes the trace header lines written
	 * before the process output.
	 */
	public String getStdOutAsString() throws IOException {
		return new String(Files.readAllBytes(outFile.toPath()));
	}

	public String getStdErrAsString() throws IOException {
		return new String(Files.readAllBytes(errorFile.toPath()));
	}
}
