// Stand-in for the agent core's Starter, the program's start: java -Deum.home=DIR com.manageengine.eum.agent.startup.Starter
// Reads DIR/conf, fetches monitors and commands from the central server (paths in README "Run"), runs the collectors and
// command processors named in conf/collectors.properties and conf/processors.properties, starts the network module
// when modules.properties enables OPMSERVER, and stops cleanly on exit.
package com.manageengine.eum.agent.startup;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;

import org.json.JSONArray;
import org.json.JSONObject;

import com.manageengine.eum.agent.commframework.MessageProcessor;
import com.manageengine.eum.agent.commframework.ServerCommunicationService;
import com.manageengine.eum.agent.dcframework.DataCollectionManager;
import com.manageengine.eum.agent.schedulingframework.ScheduleManager;
import com.manageengine.eum.agent.util.ObjectHolder;
import com.manageengine.eum.agent.util.S247PollerCommunicationUtil;
import com.manageengine.eum.agent.util.ServerAgentConstants;
import com.manageengine.eum.network.util.NetworkPluginConfig;
import com.manageengine.eum.util.EUMLog;
import com.manageengine.eum.util.Util;

public class Starter {

	private static final String LOG = "stdout";
	private static final CountDownLatch STOPPED = new CountDownLatch(1);
	private static volatile ServerInterface networkModule;
	private static ScheduleManager commandScheduler;
	private static Properties processors;
	private static boolean started;

	public static ServerInterface getNetworkModuleController() {
		return networkModule;
	}

	public static void main(String[] args) throws Exception {
		if (System.getProperty("eum.home") == null || !new File(System.getProperty("eum.home"), "conf").isDirectory()) {
			System.err.println("Usage: java -Deum.home=<poller home with conf/> " + Starter.class.getName());
			System.exit(1);
		}
		Runtime.getRuntime().addShutdownHook(new Thread(Starter::stop, "Starter-shutdown"));
		start(args);
		STOPPED.await();
	}

	public static synchronized void start(String[] args) {
		Properties conf = ServerAgentConstants.getAgentConfig();
		ObjectHolder.readPluginModles();
		EUMLog.log(LOG, "Poller starting : home " + new File(System.getProperty("eum.home", ".")).getAbsolutePath() + ", central server "
				+ S247PollerCommunicationUtil.getPlusServerURL() + ", customer " + ServerAgentConstants.getCustomerID() + ", agent " + ServerAgentConstants.getAgentUniqueID());
		processors = ObjectHolder.readProperties(ServerAgentConstants.getConfDir() + File.separator + "processors.properties");
		commandScheduler = new ScheduleManager(Util.parseInt(conf.getProperty("COMMAND_THREADS"), 4));
		started = true;
		ServerCommunicationService.getCommunicationScheduler().scheduleTask(Starter::fetchMonitors, 0L,
				Util.parseLong(conf.getProperty("MONITORS_POLL_SECONDS"), 300) * 1000L);
		ServerCommunicationService.getCommunicationScheduler().scheduleTask(Starter::fetchCommands, 1000L,
				Util.parseLong(conf.getProperty("COMMANDS_POLL_SECONDS"), 30) * 1000L);
		if (ObjectHolder.getModules().getProperty("OPMSERVER") != null) {
			startNetworkModule(args, conf.getProperty("NETWORK_MODULE_CLASS", "com.talrazo.probe.network.startup.MEOpmanagerController"));
		} else {
			EUMLog.log(LOG, "Network module (OPMSERVER) not enabled");
		}
		EUMLog.log(LOG, "Poller started");
	}

	/** The network module's startServer may block for minutes, so it runs on its own thread. */
	private static void startNetworkModule(String[] args, String className) {
		try {
			ServerInterface module = (ServerInterface) Class.forName(className).getDeclaredConstructor().newInstance();
			networkModule = module;
			FutureTask<Void> task = new FutureTask<>(() -> {
				module.startServer(args);
				EUMLog.log(LOG, "Network module started : " + module.isStarted());
				return null;
			});
			ObjectHolder.getInstance().setPluginTask(task);
			Thread thread = new Thread(() -> {
				task.run();
				try {
					task.get();
				} catch (Exception e) {
					EUMLog.log(LOG, "Network module failed to start : " + Util.getStackTrace(e.getCause() == null ? e : e.getCause()));
				}
			}, "NetworkModule-start");
			thread.setDaemon(true);
			thread.start();
			NetworkPluginConfig.startPluginHeartBeatTask();
			EUMLog.log(LOG, "Network module " + className + " starting");
		} catch (Throwable t) {
			EUMLog.log(LOG, "Network module " + className + " could not be created : " + Util.getStackTrace(t));
		}
	}

	static void fetchMonitors() {
		try {
			JSONArray monitors = ServerCommunicationService.fetchMonitors();
			EUMLog.log(LOG, "Monitors from central server : " + monitors.length());
			DataCollectionManager.updateMonitors(monitors);
		} catch (Exception e) {
			EUMLog.log(LOG, "Fetching monitors failed : " + e);
		}
	}

	static void fetchCommands() {
		try {
			JSONArray commands = ServerCommunicationService.fetchCommands();
			for (int i = 0; i < commands.length(); i++) {
				JSONObject message = commands.getJSONObject(i);
				commandScheduler.scheduleTask(() -> handleCommand(message), 0L, 0L);
			}
		} catch (Exception e) {
			EUMLog.log(LOG, "Fetching commands failed : " + e);
		}
	}

	/** Runs the MessageProcessor named for the message's REQUEST_TYPE and posts its reply; an unknown type gets a failure reply. */
	public static Properties handleCommand(JSONObject message) {
		String type = message.optString("REQUEST_TYPE");
		Properties reply;
		String className = processors == null ? null : processors.getProperty(type);
		try {
			if (className == null) {
				reply = new Properties();
				reply.setProperty("result", "failure");
				reply.setProperty("resultString", "Unknown REQUEST_TYPE " + type);
			} else {
				Constructor<?> ctor = Class.forName(className.trim()).getConstructor(JSONObject.class);
				reply = ((MessageProcessor) ctor.newInstance(message)).handleMessage();
			}
		} catch (Throwable t) {
			EUMLog.log(LOG, "Command " + type + " failed : " + Util.getStackTrace(t));
			reply = new Properties();
			reply.setProperty("result", "failure");
			reply.setProperty("resultString", String.valueOf(t.getCause() == null ? t : t.getCause()));
		}
		EUMLog.log(LOG, "Command " + type + " (" + className + ") reply : " + reply);
		try {
			ServerCommunicationService.postReply(message, reply);
		} catch (Exception e) {
			EUMLog.log(LOG, "Posting reply of " + type + " failed : " + e);
		}
		return reply;
	}

	public static synchronized void stop() {
		if (!started) {
			STOPPED.countDown();
			return;
		}
		started = false;
		EUMLog.log(LOG, "Poller stopping");
		ServerInterface module = networkModule;
		if (module != null) {
			try {
				module.shutDown();
			} catch (Throwable t) {
				EUMLog.log(LOG, "Network module shutdown failed : " + t);
			}
			NetworkPluginConfig.cancelPluginHeartBeatTask();
			networkModule = null;
		}
		DataCollectionManager.shutdown();
		commandScheduler.shutDownAllThreads();
		ServerCommunicationService.shutdown();
		EUMLog.log(LOG, "Poller stopped");
		STOPPED.countDown();
	}
}
