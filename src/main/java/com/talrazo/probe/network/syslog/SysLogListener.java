/*
 * Receives syslog datagrams on one or more UDP ports through a single NIO selector thread, screens
 * each one, and hands the rest to a shared worker queue for parsing and delivery to registered
 * handlers. start() opens the selector, binds one non-blocking channel per port, then launches the
 * selector thread and a periodic flow-rate timer; stop() wakes the selector, waits for the thread
 * and closes everything. On the selector thread, processPacket() applies the source-IP allow list,
 * a quick priority check and the severity/facility exclusions, updating counters along the way.
 * Surviving packets become ProcessPacket tasks run by SysLogScheduler workers, which parse the
 * text into a SysLogMessage and pass it to every handler.
 */
package com.talrazo.probe.network.syslog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SysLogListener implements Runnable {
    private static final Logger LOGGER = Logger.getLogger("SYSLOG");	
    /**
     * Requested OS receive buffer size in bytes, applied to each socket right after binding.
     */
    private int receiveBufferSize = 8192;
    /**
     * Capacity of the direct ByteBuffer attached to each channel; DatagramChannel.receive silently
     * discards the part of any datagram longer than this, so messages over 2048 bytes arrive
     * truncated.
     */
    private int byteBufferSize = 2048;
    /**
     * Interval between flow-rate calculations: 1000 * 60 * 5 = 300000 ms, that is every five
     * minutes.
     */
    private long flowRateCheckIntervalMs = 1000 * 60 * 5;
	
    // Port numbers currently being listened on
    private final List<Integer> activeChannels = new ArrayList<>();
	
    /**
     * Maps each bound port to its channel so unregisterChannel can find the channel to cancel and
     * close; kept in step with activeChannels.
     */
    private final Map<Integer, DatagramChannel> portChannelMap = new HashMap<>();
    private Selector selector;
    /**
     * Set while registerChannel is registering a channel, so the selector thread skips select()
     * instead of blocking the registration.
     */
    private boolean registerInProgress = false;
    private boolean running = false;
    private Thread listenerThread;
    /**
     * Packets seen since the last flow-rate tick; the timer reads and zeroes it atomically with
     * getAndSet.
     */
    private AtomicInteger receivedPacketCount = new AtomicInteger(0);
    /**
     * Last computed rate as text with two decimals, written by the timer thread and read by
     * getSysLogFlowRate and logStatistics.
     */
    private String syslogFlowRate = "0.00";
    /**
     * Epoch seconds of the previous flow-rate tick, used as the start of the next measuring
     * window.
     */
    private long startTime = 0;

    /**
     * Exact source-address strings accepted; an empty set accepts every sender.
     */
    private final Set<String> allowedIPs = new HashSet<>();
    /**
     * Copy-on-write so worker threads can iterate the handlers while addHandler or removeHandler
     * change the list from other threads.
     */
    private final List<SysLogHandler> handlers = new CopyOnWriteArrayList<>();

    // Message filtering
    private final Set<Integer> excludedSeverities = new HashSet<>();
    private final Set<Integer> excludedFacilities = new HashSet<>();
    /**
     * Read once at construction; later configuration changes do not turn filtering on or off for
     * this instance.
     */
    private final boolean filteringEnabled;
    /**
     * Plain counters updated only by the selector thread; totalMessagesFiltered is shared by all
     * three rejection reasons.
     */
    private long totalMessagesReceived = 0;
    private long totalMessagesFiltered = 0;

    // Statistics
    private final AtomicInteger totalMessagesProcessed = new AtomicInteger(0);
    private final AtomicInteger totalMessagesDropped = new AtomicInteger(0);
    /**
     * Eight slots, one per value of the three-bit severity mask 0..7, so indexing by severity is
     * always in range.
     */
    private final AtomicInteger[] totalMessagesBySeverity = new AtomicInteger[8];
    /**
     * Only 24 slots although the five-bit facility mask can yield 0..31; processPacket
     * bounds-checks before counting.
     */
    private final AtomicInteger[] totalMessagesByFacility = new AtomicInteger[24];
    /**
     * Per-sender counts keyed by the textual source address, created on first sight of an address.
     */
    private final Map<String, AtomicInteger> totalMessagesByIP = new ConcurrentHashMap<>();

    public SysLogListener() {
        // Must be assigned before initializeFilters runs, since that method only parses exclusions
        // when the flag is true.
        this.filteringEnabled = SysLogConfiguration.isFilteringEnabled();
        // Initialize statistics arrays
        for (int i = 0; i < 8; i++) {
            totalMessagesBySeverity[i] = new AtomicInteger(0);
        }
        for (int i = 0; i < 24; i++) {
            totalMessagesByFacility[i] = new AtomicInteger(0);
        }
        
        // Initialize filters
        initializeFilters();
        
        LOGGER.info("SysLogListener initialized with " + excludedSeverities.size() + 
                   " excluded severities and " + excludedFacilities.size() + " excluded facilities");
    }

    /**
     * Fills the exclusion sets from comma-separated configuration strings; when filtering is off
     * both sets stay empty and shouldFilterMessage never consults them.
     */
    private void initializeFilters() {
        if (filteringEnabled) {
            LOGGER.info("Initializing message filters...");
            
            // Parse excluded severities
            String[] severityStrings = SysLogConfiguration.getExcludedSeverities().split(",");
            for (String severity : severityStrings) {
                if (!severity.trim().isEmpty()) {
                    try {
                        // Entries are trimmed and blanks skipped, so a value such as " 3, ,7,x"
                        // adds 3 and 7 and logs a warning for "x" without stopping the remaining
                        // entries.
                        int severityCode = Integer.parseInt(severity.trim());
                        excludedSeverities.add(severityCode);
                        LOGGER.info("Added severity exclusion: " + severityCode + " (" + 
                                  SysLogUtil.getPriorityString(severityCode) + ")");
                    } catch (NumberFormatException e) {
                        LOGGER.warning("Invalid severity code in configuration: " + severity);
                    }
                }
            }
            
            // Parse excluded facilities
            String[] facilityStrings = SysLogConfiguration.getExcludedFacilities().split(",");
            for (String facility : facilityStrings) {
                if (!facility.trim().isEmpty()) {
                    try {
                        int facilityCode = Integer.parseInt(facility.trim());
                        excludedFacilities.add(facilityCode);
                        LOGGER.info("Added facility exclusion: " + facilityCode + " (" + 
                                  SysLogUtil.getFacilityName(facilityCode) + ")");
                    } catch (NumberFormatException e) {
                        LOGGER.warning("Invalid facility code in configuration: " + facility);
                    }
                }
            }
            
            LOGGER.info("Filtering enabled with " + excludedSeverities.size() + 
                       " excluded severities and " + excludedFacilities.size() + 
                       " excluded facilities");
        } else {
            LOGGER.info("Message filtering is disabled");
        }
    }

    /**
     * Returns false if already running or if any step fails; on failure every channel bound so far
     * is closed, so a partial start leaves no ports open.
     */
    public boolean start(List<Integer> ports) {
        if (running) {
            LOGGER.warning("Listener is already running");
            return false;
        }
        
        LOGGER.info("Starting SysLog Listener...");
        
        try {
            // Initialize scheduler
            SysLogScheduler.getInstance();
            LOGGER.info("SysLogScheduler initialized");
            
            // Open selector
            selector = Selector.open();
            LOGGER.info("Selector initialized");
            
            // Register channels for each port
            for (int port : ports) {
                // Each call binds and registers one port; an IOException from any port aborts the
                // whole start through the catch below.
                registerChannel(port);
            }
            
            // Set before the thread starts because run() loops only while this flag is true and
            // would exit at once otherwise.
            running = true;
            
            // Start listener thread
            listenerThread = new Thread(this);
            listenerThread.setName("SysLogListener");
            listenerThread.start();

            // Start flow rate checking
            startFlowRateChecking();
            LOGGER.info("Flow rate checking started");
            
            LOGGER.info("Listener thread started");
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failed to start listener", e);
            e.printStackTrace();
            closeChannels();
            return false;
        }
    }

    /**
     * Does nothing unless start succeeded; clearing running lets run() leave its loop after the
     * current select returns.
     */
    public void stop() {
        if (!running) {
            return;
        }
        
        running = false;
        
        // Interrupt the selector to break it out of the blocking select() call
        if (selector != null) {
            // select() blocks without a timeout, so without this wakeup the thread would not see
            // running == false until another packet arrived.
            selector.wakeup();
        }
        
        // Wait for the listener thread to finish
        if (listenerThread != null) {
            try {
                // Bounded wait: if the thread has not finished after five seconds, the channels
                // are closed anyway.
                listenerThread.join(5000); // Wait up to 5 seconds
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        
        // Close all channels
        closeChannels();
        
        LOGGER.info("SysLog Listener stopped");
    }

    public void addHandler(SysLogHandler handler) {
        if (handler != null) {
            handlers.add(handler);
        }
    }

    public boolean removeHandler(SysLogHandler handler) {
        return handlers.remove(handler);
    }

    public String getSysLogFlowRate() {
        return syslogFlowRate;
    }
    
    // IP filtering methods
    public void addAllowedIP(String ip) {
        if (ip != null && !ip.trim().isEmpty()) {
            allowedIPs.add(ip.trim());
        }
    }
    
    public boolean removeAllowedIP(String ip) {
        if (ip != null) {
            return allowedIPs.remove(ip.trim());
        }
        return false;
    }
    
    public void clearAllowedIPs() {
        allowedIPs.clear();
    }
    
    /**
     * Compares the exact text of the address as produced by getHostAddress, so entries must be
     * written in that same form to match.
     */
    public boolean isIPAllowed(String ip) {
        // If the list is empty, all IPs are allowed
        if (allowedIPs.isEmpty()) {
            return true;
        }
        return allowedIPs.contains(ip);
    }
	
    // Ports currently being listened on
    public List<Integer> getActivePorts() {
        // Returns a copy so callers cannot alter the listener's own port list.
        return new ArrayList<>(activeChannels);
    }

    /**
     * Register a new channel for the specified port
     */
    public String registerChannel(int port) throws IOException {
        // Check if we're already listening on this port
        if (activeChannels.contains(port)) {
            // Duplicate ports are reported rather than rebound, leaving the existing channel
            // untouched.
            return "Already listening on port " + port;
        }
		
        try {
            // Create and configure the channel
            DatagramChannel channel = DatagramChannel.open();
            // A channel must be non-blocking before it can be registered with a selector; register
            // would throw otherwise.
            channel.configureBlocking(false);
			
            String hostName = "0.00.0";
            InetSocketAddress isa = new InetSocketAddress(hostName, port);
            channel.socket().bind(isa);

            channel.socket().setReceiveBufferSize(receiveBufferSize);

            // Register with the selector
            registerInProgress = true;
            // register() can block while the selector thread is inside select(), so the flag plus
            // wakeup let the selector thread step aside for the registration.
            if (selector != null) {
                selector.wakeup();  // Wake up select() if it's blocking
            }

            SelectionKey readKey = channel.register(selector, SelectionKey.OP_READ);

            // Allocate ByteBuffer and attach it to the SelectionKey
            ByteBuffer buf = ByteBuffer.allocateDirect(byteBufferSize);
            // Each channel carries its own reusable buffer as the key attachment, so run() needs
            // no per-port lookup and allocates no buffer per packet.
            readKey.attach(buf);
            
            registerInProgress = false;
            
            // Store port and channel
            activeChannels.add(port);
            // Recorded only after registration succeeded, so a failed bind never shows up in
            // getActivePorts.
            portChannelMap.put(port, channel);
            
            LOGGER.info("Registered channel for port " + port);
            return "Successfully started listening on port " + port;
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Failed to register channel for port " + port, e);
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Unregister a channel for the specified port
     */
	public String unregisterChannel(int port) {
    // Check if we're listening on this port
        if (!activeChannels.contains(port)) {
            // Ports never registered, or already removed, return this message without touching the
            // selector.
            return "Not listening on port " + port;
        }
		
        try {
            // Get the channel for this port
            DatagramChannel channel = portChannelMap.get(port);
            if (channel != null) {
				// Find and cancel the key for this channel
                Set<SelectionKey> keys = selector.keys();
                // Cancelling the key removes the channel from the selector's set on its next
                // select, so run() stops being offered it.
                for (SelectionKey key : keys) {
                    if (key.channel() == channel) {
                        key.cancel();
                        break;
                    }
                }
				
				// Disconnect and close the channel
                channel.disconnect();
                // Both collections are updated only after a successful close; an IOException
                // leaves the port listed and falls through to the failure message.
                channel.close();
				
                // Remove from our collections
                activeChannels.remove(Integer.valueOf(port));
                portChannelMap.remove(port);
				
                LOGGER.info("Unregistered channel for port " + port);
                return "Successfully stopped listening on port " + port;
            }
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Error unregistering channel for port " + port, e);
            e.printStackTrace();
        }
		
        // Also reached when the port is listed but has no channel in portChannelMap.
        return "Failed to stop listening on port " + port;
    }

    /**
     * Selector loop on the dedicated thread: each pass blocks in select(), then drains every
     * readable key, copying one datagram per key into a fresh array before processing.
     */
    @Override
    public void run() {
        DatagramPacket packet = null;
        DatagramChannel channel = null;
        
        LOGGER.info("SysLogListener thread started, waiting for messages...");
		
        while (running) {
            try {
                // Sleep in select - to avoid high CPU
                if (!registerInProgress && selector.select() > 0) {
                    // selectedKeys is the live selected set; keys stay in it until removed, which
                    // is why the iterator removes each one.
                    Set<SelectionKey> readyKeys = selector.selectedKeys();
                    Iterator<SelectionKey> keyIterator = readyKeys.iterator();
					
                    while (keyIterator.hasNext()) {
                        SelectionKey key = keyIterator.next();
                        keyIterator.remove(); // Very important! Remove the key from the set of selected keys
						
                        if (key.isReadable()) {
                            // Retrieve the ByteBuffer from the key
                            ByteBuffer buf = (ByteBuffer) key.attachment();
                            buf.clear(); // Reset buffer to starting stage
                            channel = (DatagramChannel) key.channel();
							
                            // Read data from the channel
                            SocketAddress sourceAddress = channel.receive(buf);
                            // Switches the buffer from writing to reading, so limit becomes the
                            // number of bytes just received.
                            buf.flip();

                            // Create Packet Data
                            int bufSize = buf.limit();
                            // A non-blocking receive returns null with nothing written when no
                            // datagram is waiting, leaving limit at 0, so empty reads are skipped
                            // here.
                            if (bufSize > 0) {
                                byte[] data = new byte[bufSize];
                                buf.get(data);
                                packet = new DatagramPacket(data, bufSize, sourceAddress);
                                // The bytes are copied out because the attached buffer is reused
                                // on the next read, while the packet is queued for a worker
                                // thread.
                                processPacket(packet, channel.socket().getLocalPort());
                            }
                        }
                    }
                }
            } catch (IOException e) {
                // Errors while stopping, such as a closed selector, are expected and not logged;
                // the loop condition then ends the thread.
                if (running) {
                    LOGGER.log(Level.WARNING, "Error in SysLog listener", e);
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Unexpected error in SysLog listener", e);
                e.printStackTrace();
            }
        }
    }
    
	// Process packet from UDP socket
    private void processPacket(DatagramPacket packet, int port) {
        // Runs on the selector thread for every non-empty datagram before any filtering, so these
        // counts include rejected packets.
        totalMessagesReceived++;
        receivedPacketCount.incrementAndGet();
        
        // Get source IP for statistics
        String sourceIP = packet.getAddress().getHostAddress();
        // Counted before the allow-list check, so blocked senders still appear in the per-IP
        // statistics.
        totalMessagesByIP.computeIfAbsent(sourceIP, k -> new AtomicInteger(0)).incrementAndGet();
        
        LOGGER.fine("Processing packet from " + sourceIP + " on port " + port + 
                   " (size: " + packet.getLength() + " bytes)");
        
        // Check if IP is allowed
        if (!isIPAllowed(sourceIP)) {
            totalMessagesFiltered++;
            // One info line per hundred rejections of any kind, since the counter is shared across
            // the IP, priority and exclusion paths.
            if (totalMessagesFiltered % 100 == 0) {
                LOGGER.info("Filtered " + totalMessagesFiltered + " messages due to IP restrictions");
            }
            LOGGER.fine("Message from " + sourceIP + " filtered due to IP restrictions");
            return;
        }
        
        // Quick priority extraction before full parsing
        int priority = extractPriority(new String(packet.getData(), 0, packet.getLength()));
        // Packets without a parsable "<number>" header are dropped here and never reach handlers,
        // even though parseMessage could handle them.
        if (priority == -1) {
            totalMessagesFiltered++;
            if (totalMessagesFiltered % 100 == 0) {
                LOGGER.info("Filtered " + totalMessagesFiltered + " messages due to invalid priority format");
            }
            LOGGER.fine("Message from " + sourceIP + " filtered due to invalid priority format");
            return;
        }
        
        // Priority packs facility in the upper bits and severity in the low three; for example 13
        // gives facility 13 >> 3 = 1 and severity 13 & 7 = 5.
        int facility = (priority >> 3) & 0x1F;
        int severity = priority & 0x07;
        
        // Update statistics
        totalMessagesBySeverity[severity].incrementAndGet();
        // Facilities 24..31 pass this point uncounted but are still subject to the exclusion check
        // below.
        if (facility < totalMessagesByFacility.length) {
            totalMessagesByFacility[facility].incrementAndGet();
        }
        
        // Check if message should be filtered
        if (shouldFilterMessage(severity, facility)) {
            // Excluded messages were already added to the severity and facility counts above.
            totalMessagesFiltered++;
            if (totalMessagesFiltered % 100 == 0) {
                LOGGER.info("Filtered " + totalMessagesFiltered + " messages due to filtering");
            }
            LOGGER.fine("Message from " + sourceIP + " filtered due to filtering");
            return;
        }
        
        // Schedule task for packet processing
        SysLogScheduler.getInstance().scheduleNow(new ProcessPacket(packet, port));
        
        // Update statistics
        totalMessagesProcessed.incrementAndGet();
        
        // Log statistics periodically
        if (totalMessagesProcessed.get() % 1000 == 0) {
            // Checked right after incrementing, so statistics are logged each time the processed
            // count reaches a multiple of 1000.
            logStatistics();
        }
    }
    
	// Quick priority extraction without full parsing
    private int extractPriority(String message) {
        // Uses the first '<' and first '>' anywhere in the text; "<13>hello" yields 13, while
        // "<>x", "<ab>x" or text with '>' before '<' yield -1.
        int lbIdx = message.indexOf('<');
        int rbIdx = message.indexOf('>');
        
        // lbIdx < rbIdx - 1 requires at least one character between the brackets.
        if (lbIdx >= 0 && rbIdx >= 0 && lbIdx < rbIdx - 1) {
            try {
                return Integer.parseInt(message.substring(lbIdx + 1, rbIdx));
            } catch (NumberFormatException e) {
                return -1;
            }
        }
        return -1;
    }
    
    /**
     * A message is dropped if either its severity or its facility is excluded.
     */
    private boolean shouldFilterMessage(int severity, int facility) {
        // If filtering is disabled, don't filter any messages
        if (!filteringEnabled) {
            return false;
        }
        
        return excludedSeverities.contains(severity) || excludedFacilities.contains(facility);
    }
    
    /**
     * Close all channels and clean up resources
     */
	private void closeChannels() {
		// Closes every channel still registered with the selector, then the selector itself, and
		// empties both port collections even if a channel fails to close.
		try {
            if (selector != null) {
                // Close all channels registered with the selector
                Set<SelectionKey> keys = selector.keys();
                for (SelectionKey key : keys) {
					try {
						key.channel().close();
                    } catch (IOException e) {
                        LOGGER.log(Level.WARNING, "Error closing channel", e);
                    }
                }
				// Closing the selector also makes a later select() on it fail, which run() absorbs
				// once running is false.
				selector.close();
            }
            // Clear collections
            activeChannels.clear();
            portChannelMap.clear();
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Error closing selector", e);
        }
    }

    private void startFlowRateChecking() {
        // Seeds the first measuring window; the timer and this method both work in whole seconds.
        startTime = System.currentTimeMillis() / 1000; // Convert to seconds
        
        // Create a timer that runs periodically
        new Timer("SysLogFlowRateChecker", true).scheduleAtFixedRate(
            new TimerTask() {
                @Override
                public void run() {
                    long currentTime = System.currentTimeMillis() / 1000; // Convert to seconds
                    // Seconds since the previous tick; whole-second values, so a window shorter
                    // than one second measures as 0.
                    float elapsedSeconds = currentTime - startTime;
                    startTime = currentTime;
                    
                    // The first tick runs immediately at new Date(), usually within the same
                    // second as startTime, so it is skipped and the counter is left to accumulate.
                    if (elapsedSeconds > 0) {
                        int received = receivedPacketCount.getAndSet(0);
                        // For example 600 packets over a 300-second window give 2.0, stored as
                        // "2.00".
                        float rate = received / elapsedSeconds;
                        // Format to 2 decimal places
                        syslogFlowRate = String.format("%.2f", rate);
                        LOGGER.info("Current syslog flow rate: " + syslogFlowRate + " packets/second");
                    }
                }
            },
            new Date(),
            flowRateCheckIntervalMs
        );
    }
    
    /**
     * Inner class for processing packets
     */
    private class ProcessPacket implements Runnable {
        /**
         * Holds the listener's own copy of the datagram bytes, so parsing does not race the
         * selector's buffer reuse.
         */
        private final DatagramPacket packet;
        private final int port;
        
        public ProcessPacket(DatagramPacket packet, int port) {
            this.packet = packet;
            this.port = port;
        }
        
        @Override
        public void run() {
            // Runs on a scheduler worker: parses once, then delivers the same message object to
            // each handler in list order.
            try {
                SysLogMessage message = parseMessage();
                
                // Pass to all registered handlers
                for (SysLogHandler handler : handlers) {
                    // Each handler is isolated, so one handler throwing does not stop delivery to
                    // the rest.
                    try {
                        handler.handleMessage(message);
                    } catch (Exception e) {
                        LOGGER.log(Level.WARNING, "Error in handler", e);
                    }
                }
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Error processing syslog message", e);
            }
        }
        
        /**
         * Always returns a message: unparsable input keeps the raw text as the message body, and
         * any exception yields a message whose body describes the error.
         */
        private SysLogMessage parseMessage() {
            SysLogMessage message = new SysLogMessage();
            
            try {
                // Basic packet info
                String hostName = packet.getAddress().getHostAddress();
                // Decodes as UTF-8 and trims surrounding whitespace, so bracket positions here can
                // differ from those seen by extractPriority on the untrimmed text.
                String rawMessage = new String(packet.getData(), 0, packet.getLength(), "UTF-8").trim();
                
                message.setRawMessage(rawMessage);
                message.setHostIp(hostName);
                // Host name starts as the source address and is replaced only when a standard
                // header carries a host field.
                message.setHostName(hostName);
                message.setPort(port);
                
                // Set timestamp to now
                message.setTimestamp(Instant.now());
                
                // Check for message format
                // Standard RFC 3164 format: <PRI>TIMESTAMP HOSTNAME MSG
                int lbIdx = rawMessage.indexOf('<');
                int rbIdx = rawMessage.indexOf('>');
                
                // Same acceptance rule as extractPriority, so missing or empty brackets keep the
                // whole raw text as the message.
                if (lbIdx < 0 || rbIdx < 0 || lbIdx >= rbIdx - 1) {
                    // Not standard format, treat whole message as content
                    message.setMessage(rawMessage);
                    return message;
                }
                
                // Extract priority
                String priStr = rawMessage.substring(lbIdx + 1, rbIdx);
                int priCode;
                try {
                    priCode = Integer.parseInt(priStr);
                } catch (NumberFormatException e) {
                    // Invalid priority, treat whole message as content
                    message.setMessage(rawMessage);
                    return message;
                }
                
                // Parse facility and severity
                int facilityCode = SysLogUtil.computeFacility(priCode);
                int severityCode = SysLogUtil.computePriority(priCode);
                
                message.setFacilityCode(facilityCode);
                message.setSeverityCode(severityCode);
                message.setFacility(SysLogUtil.getFacilityName(facilityCode));
                message.setSeverity(SysLogUtil.getPriorityString(severityCode));
                message.setPriority(priCode);
                
                // Extract the rest of the message
                String content = rawMessage.substring(rbIdx + 1);
                
                // Simple parsing of hostname and message
                boolean stdMsg = isStandardFormat(content);
                
                // Only when a fixed-layout timestamp follows the header are the timestamp and host
                // fields consumed; otherwise the whole remainder goes to extractProcessInfo.
                if (stdMsg) {
                    // Extract timestamp and hostname
                    // Standard format: MMM DD HH:MM:SS HOSTNAME MESSAGE
                    message.setTimestamp(parseTimestamp(content.substring(0, 15)));
                    // isStandardFormat guaranteed at least 16 characters with a space at index 15,
                    // so this substring is in range.
                    content = content.substring(16); // +1 for space
                    
                    int spaceIdx = content.indexOf(' ');
                    // A leading space or no space at all leaves content unchanged and the host
                    // name as the source address.
                    if (spaceIdx > 0) {
                        message.setHostName(content.substring(0, spaceIdx));
                        content = content.substring(spaceIdx + 1);
                    }
                }
                
                // The rest is the message content
                extractProcessInfo(content, message);
                
                return message;
            } catch (Exception e) {
                // Catches everything from the steps above, including a PID too large for an int in
                // extractProcessInfo.
                LOGGER.log(Level.WARNING, "Error parsing syslog message", e);
                message.setMessage("Error parsing message: " + e.getMessage());
                return message;
            }
        }
        
        /**
         * Checks only separator positions: "Jan  5 10:00:00 host1 x" passes, with spaces at 3, 6
         * and 15 and colons at 9 and 12; month and digits are not validated.
         */
        private boolean isStandardFormat(String content) {
            // Check if content starts with timestamp in standard format
            // MMM DD HH:MM:SS
            if (content.length() < 16) {
                return false;
            }
            
            return content.charAt(3) == ' ' &&
                   content.charAt(6) == ' ' &&
                   content.charAt(9) == ':' &&
                   content.charAt(12) == ':' &&
                   content.charAt(15) == ' ';
        }
        
        private Instant parseTimestamp(String timestampStr) {
            // The timestamp text is not parsed; the current time is used instead
            return Instant.now();
        }
        
        /**
         * Tries "name[pid]: text" first, then "name: text"; each needs at least one whitespace
         * after the colon, and the name may not contain whitespace or a colon.
         */
        private void extractProcessInfo(String content, SysLogMessage message) {
            // Check for process name and PID
            // Common format: process[pid]: message
            Pattern processPattern = Pattern.compile("^([^\\[:\\s]+)\\[(\\d+)\\]:\\s+(.*)$");
            Matcher matcher = processPattern.matcher(content);
            
            // For example "sshd[42]: ok" gives process name sshd, PID 42 and message "ok".
            if (matcher.find()) {
                message.setProcessName(matcher.group(1));
                // The digit group is unbounded, so a PID over the int range throws and
                // parseMessage turns the whole message into its error text.
                message.setProcessId(Integer.parseInt(matcher.group(2)));
                message.setMessage(matcher.group(3));
            } else {
                // Check for just process name
                // Common format: process: message
                processPattern = Pattern.compile("^([^:\\s]+):\\s+(.*)$");
                matcher = processPattern.matcher(content);
                
                // For example "cron: started" gives process name cron and message "started";
                // "cron:started" falls through to the plain case.
                if (matcher.find()) {
                    message.setProcessName(matcher.group(1));
                    message.setMessage(matcher.group(2));
                } else {
                    // No recognizable process format, use as-is
                    message.setMessage(content);
                }
            }
        }
    }

    public long getTotalMessagesReceived() {
        return totalMessagesReceived;
    }

    public long getTotalMessagesFiltered() {
        return totalMessagesFiltered;
    }

    // Method to log statistics
    private void logStatistics() {
        // Runs on the selector thread; the flow-rate figure comes from the timer thread's last
        // completed window.
        StringBuilder stats = new StringBuilder("\nCurrent Statistics:\n");
        stats.append("- Total Messages Received: ").append(totalMessagesReceived).append("\n");
        stats.append("- Total Messages Processed: ").append(totalMessagesProcessed.get()).append("\n");
        stats.append("- Total Messages Filtered: ").append(totalMessagesFiltered).append("\n");
        stats.append("- Total Messages Dropped: ").append(totalMessagesDropped.get()).append("\n");
        stats.append("- Current Flow Rate: ").append(syslogFlowRate).append(" messages/second\n");
        
        // Log statistics by severity
        stats.append("\nMessages by Severity:\n");
        for (int i = 0; i < 8; i++) {
            stats.append("- ").append(SysLogUtil.getPriorityString(i))
                 .append(": ").append(totalMessagesBySeverity[i].get())
                 .append("\n");
        }
        
        // Log statistics by facility
        stats.append("\nMessages by Facility:\n");
        for (int i = 0; i < 24; i++) {
            // Facilities with no messages are omitted, while all eight severities are always
            // listed.
            if (totalMessagesByFacility[i].get() > 0) {
                stats.append("- ").append(SysLogUtil.getFacilityName(i))
                     .append(": ").append(totalMessagesByFacility[i].get())
                     .append("\n");
            }
        }
        

        LOGGER.info(stats.toString());
    }
}
