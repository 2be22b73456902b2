/*
 * Runs one node of a peer-to-peer federated training job. It registers membership, gossip
 * broadcast and point-to-point client protocols on Babel, starts a Python worker process and
 * drives it through a line-based stdin/stdout exchange. Training advances through broadcast
 * messages tagged with an alias and a train id: the node where start is typed sends a prepare
 * message, every participant reports ready, the initiator broadcasts start, and each round ends
 * once every participant's weights, the node's own included, have been fed to Python. The next
 * round or a terminate is then broadcast. Babel handlers run on the protocol thread while blocking
 * Python reads run on helper threads, so round progress lives in shared atomic counters, a
 * lock-guarded gate and per-peer state records. A console thread turns typed commands into
 * notifications and waits until the matching handler notifies it.
 */
package tardis.cfl.app;

import com.datastax.oss.driver.shaded.guava.common.hash.Hashing;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import oshi.SystemInfo;
import oshi.hardware.CentralProcessor;
import oshi.hardware.GlobalMemory;

import pt.unl.fct.di.novasys.babel.core.Babel;
import pt.unl.fct.di.novasys.babel.core.GenericProtocol;
import pt.unl.fct.di.novasys.babel.exceptions.HandlerRegistrationException;
import pt.unl.fct.di.novasys.babel.exceptions.ProtocolAlreadyExistsException;
import pt.unl.fct.di.novasys.babel.protocols.client.ClientProtocol;
import pt.unl.fct.di.novasys.babel.protocols.dissemination.notifications.BroadcastDelivery;
import pt.unl.fct.di.novasys.babel.protocols.dissemination.requests.BroadcastRequest;
import pt.unl.fct.di.novasys.babel.protocols.general.notifications.ChannelAvailableNotification;
import pt.unl.fct.di.novasys.babel.protocols.hyparview.HyParView;
import pt.unl.fct.di.novasys.babel.protocols.membership.notifications.NeighborDown;
import pt.unl.fct.di.novasys.babel.protocols.membership.notifications.NeighborUp;
import pt.unl.fct.di.novasys.network.data.Host;

import tardis.cfl.app.data.ClientData;
import tardis.cfl.app.data.ClientTimes;
import tardis.cfl.app.data.HelperData;
import tardis.cfl.app.data.NodeMessage;
import tardis.cfl.app.messages.RegisterMessage;
import tardis.cfl.app.messages.TCPRegisterMessage;
import tardis.cfl.app.messages.TCPRegisterReplyMessage;
import tardis.cfl.app.notifications.CleanUpNotification;
import tardis.cfl.app.notifications.ContinueTrainingNotification;
import tardis.cfl.app.notifications.ProceedToNextRoundNotification;
import tardis.cfl.app.notifications.RoundTimes;
import tardis.cfl.app.notifications.ShowClientsNotification;
import tardis.cfl.app.notifications.ShowHelpersNotification;
import tardis.cfl.app.notifications.ShowNodeStats;
import tardis.cfl.app.notifications.StartTrainingNotification;

public class DecentralizedFL extends GenericProtocol {
    private static final Logger logger = LogManager.getLogger(DecentralizedFL.class);

    /**
     * Default configuration path; main replaces it with the first argument when that argument
     * names an existing file.
     */
    public static String configFileName = "babel.conf";
    public static final short PROTO_ID = 666;
    public static final String PROTO_NAME = "DecentralizedFLSupport";
    /**
     * Property keys paired with their defaults; the Python command and node script become the
     * worker's command line in ProcessBuilder.
     */
    public static final String PYTHON_SCRIPT = "DecentralizedFL.pythonScript";
    public static final String DEFAULT_PYTHON_SCRIPT = "node.py";
    public static final String PYTHON_SCRIPT_HELPER = "DecentralizedFL.pythonHelperScript";
    public static final String DEFAULT_PYTHON_HELPER_SCRIPT = "helper_multi_client.py";
    public static final String PYTHON_COMMAND = "DecentralizedFL.pythonCommand";
    public static final String DEFAULT_PYTHON_COMMAND = "python3";

    /**
     * The configured port is the HyParView port. setup derives the gossip port as this plus one
     * and the client-server port as this plus two, so three consecutive ports must be free.
     */
    public static final String BABEL_PORT = "babel.port";
    public static final String DEFAULT_BABEL_PORT = "5555";
    /**
     * Network interface whose first reachable non-loopback IPv4 address becomes the address of all
     * three of this node's hosts.
     */
    public static final String BABEL_INTERFACE = "babel.interface";
    public static final String DEFAULT_BABEL_INTERFACE = "eth0";

    /**
     * Data location, batch size and worker count are sent to Python at startup; rounds and local
     * epochs are sent when training is prepared.
     */
    public static final String PAR_FL_DATA_LOCATION = "DecentralizedFL.Data";
    public static final String DEFAULT_FL_DATA_LOCATION = "./cifar10_data";
    public static final String PAR_FL_ROUNDS = "DecentralizedFL.Rounds";
    public static final String DEFAULT_FL_ROUNDS = "100";
    public static final String PAR_FL_LOCAL_EPOCH = "DecentralizedFL.LocalEpoch";
    public static final String DEFAULT_FL_LOCAL_EPOCH = "1";
    public static final String PAR_FL_BATCH_SIZE = "DecentralizedFL.BatchSize";
    public static final String DEFAULT_FL_BATCH_SIZE = "128";
    public static final String PAR_FL_WORKERS = "DecentralizedFL.Workers";
    public static final String DEFAULT_FL_WORKERS = "2";
    /**
     * Parsed with Boolean.parseBoolean, so any value other than a case-insensitive true, the
     * default included, disables split learning.
     */
    public static final String PAR_SPLIT_LEARNING = "DecentralizedFL.SplitLearning";
    public static final String DEFAULT_SPLIT_LEARNING = "False";
    public static final String PAR_HELPER = "DecentralizedFL.Helper";
    public static final String DEFAULT_HELPER = "false";


    public static final long DEFAULT_MIN_TIME_TO_PROCEED = 3;
    public static final double DEFAULT_MIN_PERCENTAGE_TO_PROCEED = 0.75;

    /**
     * Aliases carried in each broadcast NodeMessage; handleAliasDMessages switches on them.
     */
    public static final String REGISTER_MESSAGE = "RegisterMessage";
    public static final String PREPARE_TRAINING_MESSAGE = "PrepareTrainingMessage";
    public static final String READY_MESSAGE = "ReadyMessage";
    public static final String START_TRAIN_MESSAGE = "StartTrain";
    public static final String REPLY_START_TRAIN_MESSAGE = "ReplyStartTrain";
    public static final String START_NEXTROUND_MESSAGE = "StartNextRound";
    public static final String ROUND_COMPLETED_MESSAGE = "RoundCompleted";
    public static final String TERMINATE_MESSAGE = "Terminate";

    public static final String ENTERING_TRAINING = "enteringTraining";
    public static final String REGISTER_HELPER = "RegisterHelper";


    // messages to and from helpers
    public static final String SL_WORK_DONE = "SL_WORK_DONE";
    /**
     * Lines from Python during a split-learning step: SEND_TO_HELPER is followed by one payload
     * line to relay, and SL_WORK_DONE ends the relay loop.
     */
    public static final String SEND_TO_HELPER = "SEND_TO_HELPER";
    public static final String READ_FROM_BABEL = "READ_FROM_BABEL";
    public static final String FINNISHED = "FINNISHED";

    /**
     * Console command words, matched against the upper-cased first token typed.
     */
    public static final String START = "START";
    public static final String MONITOR = "MONITOR";
    public static final String TIMES = "TIMES";
    public static final String CLIENTS = "CLIENTS";
    public static final String EXIT = "EXIT";
    public static final String HELPERS = "HELPERS";


    /**
     * Gossip protocol that carries every broadcast; its proto id addresses the requests.
     */
    private EagerPushGossipBroadcast eagerPush;
    private ClientProtocol cp;
    /**
     * Channel id of the client-server protocol, set once its channel becomes available and used to
     * send data to helpers.
     */
    private int tcpChannel;
    /**
     * One permit, so the three lines of one peer's weight record (header, train set length,
     * weights) reach Python without interleaving with another receiver thread's record.
     */
    private final Semaphore weightsSemaphore = new Semaphore(1);

    private Babel babel;
    private Properties props;

    /**
     * Next index for a newly seen peer. Index 0 goes to this node in setup, and indices only grow
     * by one per new peer, so they run 0..n-1 without gaps.
     */
    private int nextIndexToAtribute;
    private int nextIndexToAtributeToHelpers;
    /**
     * The same ClientData record is stored under three keys: sender UUID string, numeric index and
     * gossip host. receiveRegisterMessage keeps the maps in step and re-keys the host map when a
     * peer's address changes.
     */
    private final HashMap<String, ClientData> clientIndexes;
    private final HashMap<Integer, ClientData> clientData;
    private final HashMap<Host, ClientData> clients;
    /**
     * Helpers are keyed by the client-server host they connected from. A lost helper moves from
     * helpers to helpers_offline, while helpersData keeps every helper by index.
     */
    private final HashMap<Host, HelperData> helpers;
    private final HashMap<Host, HelperData> helpers_offline;
    private final HashMap<Integer, HelperData> helpersData;
    /**
     * Per round, the arrival time of each peer's weights in milliseconds since this node started
     * that round; printed by the times command.
     */
    private final HashMap<Integer, List<ClientTimes>> roundTimes;


    /**
     * This node's three endpoints on consecutive ports; the gossip host string also seeds the
     * node's identity.
     */
    Host myHostHV;
    Host myHostEPG;
    Host myHostClientServer;
    /**
     * Name-based UUID of the gossip host string, so a node restarted on the same address and port
     * gets the same id.
     */
    private UUID myIdentifier;

    /**
     * Set when a round starts and cleared by terminate. A start-next-round broadcast is acted on
     * only while training runs and this is false.
     */
    private Boolean runningRound;
    private int rounds;
    private int local_epoch;
    private String data;
    private int batch_size;
    private final int workers;
    /**
     * True only on the node where start was typed. It makes this node collect ready replies and
     * count standby peers rather than online ones.
     */
    private Boolean sentStartMessage;

    //Script interaction
    private Scanner pythonReader;
    private PrintStream pythonWriter;
    private BufferedReader pythonError;
    private Process pythonProcess;

    /**
     * Console thread. Handlers wake it through its own monitor, and other events interrupt it so
     * it prints the prompt again.
     */
    private final Thread controlThread;
    private Thread pythonErrorLog;

    /**
     * Latest helper thread that blocks on Python output during a round; shutdown interrupts and
     * joins it.
     */
    private Thread trainingThread;
    /**
     * True once this node has started training. It guards against duplicate start messages and
     * gates round-completed handling.
     */
    private boolean running;
    /**
     * clientsInTraining counts participants in the current run. missingClientReplies counts
     * replies still awaited, ready replies during preparation and weight records during a round,
     * and is reset to clientsInTraining when each round starts.
     */
    private final AtomicInteger clientsInTraining = new AtomicInteger(0);
    private final AtomicInteger missingClientReplies = new AtomicInteger(0);

    /**
     * 1-based round number. proceedToNextRound increments it, and training ends once it passes
     * rounds.
     */
    private int currentRound;
    private boolean keepExecuting;

    /**
     * Size of the local training set as reported by Python; broadcast with the node's weights so
     * receivers can pass it to their own Python process.
     */
    private int trainsetLenght;
    private boolean SL;

    /**
     * Gate set when this node's local weights are ready and cleared when the next round begins.
     * Receiver threads wait on canReceiveWeights while it is false, so peers' weights are held
     * back while local training runs.
     */
    private boolean openToReceiveWeigths;
    private final ReentrantLock roundLock = new ReentrantLock();
    private final Condition canReceiveWeights = roundLock.newCondition();

    /**
     * System.nanoTime at round start; volatile because receiver threads read it to time arrivals.
     */
    private volatile long startTime;
    /**
     * Empty until a run is prepared or joined; afterwards it holds the initiator's
     * milliseconds-plus-random-UUID id. Messages with a different non-empty id are not handled.
     */
    private String train_id;

    /**
     * Loads configuration and reads the settings Python needs at startup; rounds and local epoch
     * are read later in setup. The console thread is built here but started only in start.
     */
    public DecentralizedFL(String[] args) {
        super(PROTO_NAME, PROTO_ID);

        this.running = false;
        this.trainingThread = null;
        this.keepExecuting = true;
        this.runningRound = false;
        this.sentStartMessage = false;
        this.openToReceiveWeigths = false;
        this.train_id = "";
        this.startTime = 0;

        try {
            // A missing or unreadable configuration ends the process with status 1.
            props = Babel.loadConfig(args, configFileName);
        }
        catch (Exception e) {
            System.err.println("Error loading babel configuration");
            e.printStackTrace();
            System.exit(1);
        }

        babel = Babel.getInstance();

        try{
            // Subscribed before setup registers the other protocols, whose channels are reported
            // through this notification.
            subscribeNotification(ChannelAvailableNotification.NOTIFICATION_ID, this::uponChannelAvailableNotification);
        }
        catch (HandlerRegistrationException e){
            e.printStackTrace();
            System.exit(1);
        }

        this.SL = Boolean.parseBoolean(props.getProperty(DecentralizedFL.PAR_SPLIT_LEARNING, DEFAULT_SPLIT_LEARNING));
        System.out.println(this.SL);

        this.data = props.getProperty(DecentralizedFL.PAR_FL_DATA_LOCATION, DEFAULT_FL_DATA_LOCATION);
        this.batch_size = Integer.parseInt(props.getProperty(DecentralizedFL.PAR_FL_BATCH_SIZE,DEFAULT_FL_BATCH_SIZE));
        this.workers = Integer.parseInt(props.getProperty(DecentralizedFL.PAR_FL_WORKERS,DEFAULT_FL_WORKERS));

        // Reads console commands. Each command that triggers a notification waits on the thread's
        // own monitor until the handler calls notify, so the handler's output is complete before
        // the prompt is printed again.
        controlThread = new Thread(new Runnable() {
            @Override
            public void run() {
                BufferedReader prompt = new BufferedReader(new InputStreamReader(System.in));

                while (keepExecuting){
                    try {

                        // The start option is offered only while training is not running.
                        System.out.print("Type " + (running ? "" : "'start', ") + "'clients', 'helpers', 'monitor', 'times [roundId]' or 'exit' to proceed\ncmd> ");

                        // Polls readiness instead of blocking in readLine, so an interrupt from a
                        // handler breaks the sleep; the InterruptedException is swallowed and the
                        // loop prints the prompt again.
                        while(!prompt.ready()){
                            Thread.sleep(600);
                        }
                        String cmd = prompt.readLine().trim();
                        // Only the first token selects the command; times uses the second as a
                        // round number, e.g. 'times 3' shows round 3.
                        String[] parts = cmd.split(" ");

                        switch(parts[0].toUpperCase()){
                            case CLIENTS:
                                // The handler notifies on this same monitor and must hold it to do
                                // so, so holding it from trigger to wait keeps the notify from
                                // landing before wait begins.
                                synchronized(controlThread){
                                    triggerNotification(new ShowClientsNotification());
                                    controlThread.wait();
                                }
                                break;
                            case HELPERS:
                                synchronized(controlThread){
                                    triggerNotification(new ShowHelpersNotification());
                                    controlThread.wait();
                                }
                                break;
                            case START:
                                if(!running) {
                                    synchronized(controlThread){
                                        triggerNotification(new StartTrainingNotification());
                                        controlThread.wait();
                                    }
                                } else {
                                    System.out.println("Training process is already running.");
                                }
                                break;
                            case MONITOR:
                                synchronized(controlThread){
                                    triggerNotification(new ShowNodeStats());
                                    controlThread.wait();
                                }
                                break;
                            case TIMES:
                                // With no round argument the command does nothing. A non-numeric
                                // argument fails in parseInt before anything is triggered, so it
                                // is logged and the thread does not wait.
                                if(parts.length > 1){
                                    synchronized(controlThread){
                                        try {
                                            triggerNotification(new RoundTimes(Integer.parseInt(parts[1])));
                                            controlThread.wait();
                                        } catch (NumberFormatException e) {
                                            logger.error("CMD TIMES: argument not valid");
                                        }
                                    }

                                }
                                break;
                            case EXIT:
                                System.out.println("Shutting down...");
                                // shutdown ends in System.exit, so the loop does not continue.
                                shutdown();
                                break;
                            default:
                                System.out.println("Command [" + cmd + "] not found");
                        }
                    } catch (InterruptedException | IOException e) {
                    }
                }
                try {prompt.close();} catch (Exception e) {}
            }

        });

        clientIndexes = new HashMap<>();
        clientData = new HashMap<>();
        clients = new HashMap<>();
        helpers = new HashMap<>();
        helpersData = new HashMap<>();
        this.helpers_offline = new HashMap<>();
        roundTimes = new HashMap<>();

        // Rounds are numbered from 1; receiveStartMessage tells Python that rounds - (currentRound
        // - 1) remain.
        currentRound = 1;

        // Destroys and awaits the Python process when the JVM exits by a path other than shutdown,
        // so the worker does not outlive it.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            if (pythonProcess != null && pythonProcess.isAlive()) {
                logger.warn("Shutdown hook: terminating Python process...");
                pythonProcess.destroy();
                try {
                    pythonProcess.waitFor();
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                }
            }
        }));
    }

    /**
     * Stops the loops, interrupts and joins the training and console threads for up to one second
     * each, then destroys and awaits Python and exits with status 0. It is called from the console
     * exit command and after cleanup.
     */
    private void shutdown() {
        this.keepExecuting = false;

        if (trainingThread != null && trainingThread.isAlive()) {
            trainingThread.interrupt();
            try { trainingThread.join(1000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }

        if (controlThread != null && controlThread.isAlive()) {
            controlThread.interrupt();
            try { controlThread.join(1000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }

        if (pythonProcess != null && pythonProcess.isAlive()) {
            pythonProcess.destroy();
            try { pythonProcess.waitFor(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }

        System.out.println("All processes terminated. Exiting...");
        System.exit(0);
    }

    /**
     * Starts a thread that blocks until Python prints the local weights as one line, opens the
     * gate for peers' weights, and broadcasts the weights with the round, train set length and
     * train id. The node's own broadcast returns to it as a round-completed message and is counted
     * like a peer's.
     */
    private void waitForLocalRoundToComplete(){
        System.err.println("Waiting for local round to complete...");
        trainingThread = new Thread(()->{
            // wait until python terminates the epoch and replies with weights
            String localWeights = pythonReader.nextLine();
            logger.info("broadcasting local weights");
            
            //set open to receive weights to true and notify all threads that are waiting for the round to complete
            openToReceiveWeigths = true;
            roundLock.lock();
            try{
                canReceiveWeights.signalAll();
            }finally{
                roundLock.unlock();
            }

            // send local weights to all others clients
            sendBroadcastRequest(ROUND_COMPLETED_MESSAGE, currentRound, localWeights, trainsetLenght, train_id);
        });
        trainingThread.start();
    }

    /**
     * Babel handlers for membership, gossip delivery, console requests and the training steps that
     * helper threads hand back to the protocol thread; setup calls this before registering the
     * protocol.
     */
    @Override
    public void init(Properties props) throws HandlerRegistrationException {
        //gossip membership events
        subscribeNotification(NeighborUp.NOTIFICATION_ID, this::uponNeighborUP);
        subscribeNotification(NeighborDown.NOTIFICATION_ID, this::uponNeighborDOWN);
        subscribeNotification(BroadcastDelivery.NOTIFICATION_ID, this::handleDMessageDeliveryEvent);

        // Print myinformation (ID, Host)
        subscribeNotification(ShowClientsNotification.NOTIFICATION_ID, this::uponShowClientsNotification);
        subscribeNotification(ShowHelpersNotification.NOTIFICATION_ID, this::uponShowHelpersNotification);
        subscribeNotification(ShowNodeStats.NOTIFICATION_ID, this::uponShowNodeStatus);
        subscribeNotification(RoundTimes.NOTIFICATION_ID, this::uponRoundTimes);

        // put training on standby
        subscribeNotification(StartTrainingNotification.NOTIFICATION_ID, this::uponStartTrainingNotification);
        
        subscribeNotification(CleanUpNotification.NOTIFICATION_ID, this::uponCleanUpNotification);
        subscribeNotification(ContinueTrainingNotification.NOTIFICATION_ID, this::uponContinueTrainingNotification);
        subscribeNotification(ProceedToNextRoundNotification.NOTIFICATION_ID, this::uponProceedToNextRoundNotification);
    }

    /**
     * Must run after the constructor and before start. It derives the three endpoints, adds this
     * node as peer 0, registers HyParView and the gossip protocol, then the client-server protocol
     * and the Python worker, and registers itself last. An exception from the client protocol or
     * Python startup is only printed, so setup continues without them.
     */
    public void setup() throws ProtocolAlreadyExistsException, HandlerRegistrationException, IOException {
        init(props);
        InetAddress localIP = getIPAddressByInterface(props.getProperty(BABEL_INTERFACE,DEFAULT_BABEL_INTERFACE));

        int hostPortHV = Integer.parseInt(props.getProperty(BABEL_PORT,DEFAULT_BABEL_PORT));
        // For example, base port 5555 gives HyParView 5555, gossip 5556 and client-server 5557.
        int hostPortEPG = hostPortHV + 1;
        int hostPortClientServer = hostPortHV + 2;

        myHostHV = new Host(localIP, hostPortHV);
        myHostEPG = new Host(localIP, hostPortEPG);
        myHostClientServer = new Host(localIP, hostPortClientServer);

        logger.info("Host (HV): " + myHostHV.toString());
        logger.info("Host (EGP): " + myHostEPG.toString());
        logger.info("Host (C-S): " + myHostClientServer.toString());

        this.nextIndexToAtribute = 0;
        this.nextIndexToAtributeToHelpers = 0;
        this.myIdentifier = UUID.nameUUIDFromBytes(this.myHostEPG.toString().getBytes(StandardCharsets.UTF_8));
        addMyHostAsClient();

        HyParView hv = new HyParView("Hyperview", props, myHostHV);
        hv.init(props);
        babel.registerProtocol(hv);
        logger.info("Registered HyperView Protocol");

        eagerPush = new EagerPushGossipBroadcast("EagerPush", props, myHostEPG);
        eagerPush.init(props);
        babel.registerProtocol(eagerPush);
        logger.info("Registered EagerPush Protocol");

        rounds = Integer.parseInt(props.getProperty(DecentralizedFL.PAR_FL_ROUNDS, DEFAULT_FL_ROUNDS));
        local_epoch = Integer.parseInt(props.getProperty(DecentralizedFL.PAR_FL_LOCAL_EPOCH, DEFAULT_FL_LOCAL_EPOCH));

        try {
            cp = new ClientProtocol(myHostClientServer);
            Properties spProps = new Properties();
            // The client protocol gets its own properties holding only its port and interface.
            spProps.setProperty("ClientProtocol.Channel.Port", String.valueOf(hostPortClientServer));
            spProps.setProperty("babel.interface", props.getProperty("babel.interface", "eth0"));

            cp.init(spProps);
            babel.registerProtocol(cp);
            logger.info("Registered Client Protocol");

            initalizeClientPythonEnvironment();

        } catch (Exception e) {
            e.printStackTrace();
        }


        babel.registerProtocol(this);
        logger.info("Registered Application Protocol");

    }
        /**
         * Stores this node as index 0 in all three peer maps, so it is counted in participant
         * totals and its own weights are handled like a peer's.
         */
        private void addMyHostAsClient(){
            int clientIndex = this.nextIndexToAtribute;
            this.nextIndexToAtribute++;
            ClientData cd = new ClientData(this.myHostEPG,this.myIdentifier,clientIndex);
            this.clientIndexes.put(this.myIdentifier.toString(),cd);
            this.clientData.put(clientIndex,cd);
            this.clients.put(this.myHostEPG,cd);
        }

    /**
     * Returns the first IPv4, non-loopback address on the named interface that answers isReachable
     * within 1000 ms, so each unresponsive address can add about a second. A missing interface or
     * no match throws RuntimeException; socket and I/O errors are printed and end in the same
     * exception.
     */
    public static InetAddress getIPAddressByInterface(String interfaceName) {
        try {
            // Get the network interface by name
            NetworkInterface networkInterface = NetworkInterface.getByName(interfaceName);
            if (networkInterface == null) {
                throw new RuntimeException("Interface " + interfaceName + " not found.");
            }

            // Fetch IPv4 addresses (only)
            Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();
            while (inetAddresses.hasMoreElements()) {
                InetAddress inetAddress = inetAddresses.nextElement();

                // Filter for IPv4 and reachable addresses
                if (inetAddress instanceof Inet4Address &&
                        !inetAddress.isLoopbackAddress() &&
                        inetAddress.isReachable(1000)) {
                    return inetAddress;
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        throw new RuntimeException("An IP IPv4 was not found - interface: "+interfaceName);
    }

    /**
     * Background thread that polls Python's stderr every 500 ms while the process lives and echoes
     * each line with the given label. It answers a TERMINATED line by writing TERMINATED back to
     * Python's stdin, and after each burst it interrupts the console thread so the prompt is
     * printed again below the output.
     */
    private void startProcessingPythonErrorlog(String prog){
        this.pythonErrorLog = new Thread(() -> {
            while(keepExecuting && pythonProcess.isAlive()){
                try {
                    while(!this.pythonError.ready()){
                        Thread.sleep(500);
                    }
                    do{
                        // echo the python error stream and acknowledge its termination
                        String pyErrorLine = pythonError.readLine();
                        System.err.println("PYTHON (" + prog + ") " + pyErrorLine);
                        if(pyErrorLine.equals("TERMINATED")){
                            this.pythonWriter.println("TERMINATED");
                            this.pythonWriter.flush();
                        }
                    } while(pythonError.ready());
                    if(controlThread != null) this.controlThread.interrupt();
                } catch (IOException | InterruptedException e) {
                }
            }
        });  
        this.pythonErrorLog.start();
    }

    /**
     * Starts the Python worker and sends four setup lines in a fixed order: data location, batch
     * size, worker count and this node's gossip host. After each line it blocks for one reply line
     * and prints it, so startup stalls until Python answers each one.
     */
    private void initalizeClientPythonEnvironment() throws IOException, InterruptedException {
        System.out.println("Initializing Node.....");
        ProcessBuilder processBuilder = new ProcessBuilder(props.getProperty(PYTHON_COMMAND, DEFAULT_PYTHON_COMMAND),props.getProperty(PYTHON_SCRIPT, DEFAULT_PYTHON_SCRIPT));

        this.pythonProcess = processBuilder.start();
        this.pythonWriter = new PrintStream(pythonProcess.getOutputStream());
        // Every later read of Python output goes through this one Scanner, whether from the
        // protocol thread or from helper threads.
        this.pythonReader = new Scanner(new InputStreamReader(pythonProcess.getInputStream()));
        this.pythonError = new BufferedReader(new InputStreamReader(pythonProcess.getErrorStream()));

        startProcessingPythonErrorlog("Node");

        //initial configuration
        System.out.println("Setting up the base configuration on pythonland");
        this.pythonWriter.println(this.data);
        this.pythonWriter.flush();
        System.out.println(pythonReader.nextLine());

        this.pythonWriter.println(this.batch_size);
        this.pythonWriter.flush();
        System.out.println(pythonReader.nextLine());

        this.pythonWriter.println(this.workers);
        this.pythonWriter.flush();
        System.out.println(pythonReader.nextLine());
        
        this.pythonWriter.println(this.myHostEPG.toString());
        this.pythonWriter.flush();
        System.out.println(pythonReader.nextLine());
    }

    // Print Client Information
    public void uponShowClientsNotification(ShowClientsNotification not, short protoID){

        System.out.println(" My Information\n---------------------\n");
        System.out.println("ID: "+ myIdentifier);
        System.out.println("Host: " + myHostEPG);

        System.out.println("\n Peers Information ("+clientData.size()+")\n---------------------\n");
        for (int i = 0; i < nextIndexToAtribute ; i++) {
            if(clientData.get(i).getClientEndpoint() != this.myHostEPG) System.out.println(clientData.get(i));
        }
        synchronized (controlThread) {
            controlThread.notify();
        }
    }

    /**
     * Lists helpers by index in registration order, then wakes the waiting console thread.
     */
    public void uponShowHelpersNotification(ShowHelpersNotification not, short protoID){

        System.out.println(" My Information\n---------------------\n");
        System.out.println("ID: "+ myIdentifier);
        System.out.println("Host: " + myHostEPG);

        System.out.println("\n Helpers Information ("+helpersData.size()+")\n---------------------\n");
        for (int i = 0; i < nextIndexToAtributeToHelpers ; i++) {
            if(helpersData.get(i).getServerEndpoint() != this.myHostClientServer) System.out.println(helpersData.get(i));
        }
        synchronized (controlThread) {
            controlThread.notify();
        }
    }

    /**
     * Runs on the node where start was typed. It puts every peer not offline, itself included, on
     * standby, builds a train id from the current time and a random UUID, broadcasts the prepare
     * message with rounds and local epoch, and then prepares locally as the other nodes will.
     */
    public void uponStartTrainingNotification(StartTrainingNotification not, short protoID){
        logger.info("uponStartTrainingNotification");
        this.sentStartMessage = true;
        for(ClientData cd : clientData.values()){
            if(!cd.isOffline()) cd.setStandby();
        }
        this.train_id = System.currentTimeMillis() + "-" + UUID.randomUUID().toString();
        logger.warn("TRAIN ID: " + this.train_id);
        this.sendBroadcastRequest(PREPARE_TRAINING_MESSAGE, "", local_epoch, this.train_id, rounds);
        // Called directly because the node does not handle its own broadcasts other than
        // round-completed ones.
        this.prepareTrainingMessage(myHostEPG, rounds, local_epoch, this.train_id);
        synchronized (controlThread) {
            controlThread.notify();
        }
    }

    /**
     * Prints the arrival times recorded for the requested round, or a not-found line when no
     * weights arrived for it.
     */
    public void uponRoundTimes(RoundTimes not, short protoID){
        if(roundTimes.containsKey(not.getRound())){
            System.out.println("\n Round Clients Duration Information (Round: " + not.getRound()+ ")");
            System.out.println("\n My Host: " + myHostEPG + "\n Train ID: " + train_id + "\n---------------------\n");
            for(ClientTimes clientTime :  roundTimes.get(not.getRound())){
                System.out.println(clientTime.toString());
            }
        } else {
            System.out.println("Round ID not found");
        }
        synchronized (controlThread) {
            controlThread.notify();
        }
    }

    /**
     * Samples CPU ticks 500 ms apart for system load and computes RAM use as the unavailable share
     * of total memory: 16 GB total with 4 GB available prints 75%.
     */
    public void uponShowNodeStatus(ShowNodeStats not, short protoID){
        try {
            SystemInfo systemInfo = new SystemInfo();
            CentralProcessor processor = systemInfo.getHardware().getProcessor();
            GlobalMemory memory = systemInfo.getHardware().getMemory();
    
            long[] prevTicks = processor.getSystemCpuLoadTicks();
            Thread.sleep(500);
            
            double cpuLoad = processor.getSystemCpuLoadBetweenTicks(prevTicks) * 100;
            long totalMem = memory.getTotal();
            long availableMem = memory.getAvailable();
            double ramUsage = (1 - (double) availableMem / totalMem) * 100;
            
            System.out.println("\nActivity Monitor \n---------------------\n");
            System.out.printf("Total RAM: %.2f GB\n", totalMem / (1024.0 * 1024.0 * 1024.0));
            System.out.printf("Available RAM: %.2f GB\n", availableMem / (1024.0 * 1024.0 * 1024.0));
            System.out.printf("CPU Usage: %.2f%% | RAM Usage: %.2f%%\n\n", cpuLoad, ramUsage);
        } catch(Exception e){
            e.printStackTrace();
        }
        synchronized (controlThread) {
            controlThread.notify();
        }
    }

    /**
     * Runs after the last round. It blocks on Python's stdout, ignoring other lines, until one
     * reads TERMINATED, then stops the stderr echo, closes the streams and exits through shutdown;
     * the protocol thread is held the whole time.
     */
    public void uponCleanUpNotification(CleanUpNotification not, short protoID){
        // wait for node to terminate
        while(true){
            String line = pythonReader.nextLine();
            if(line.equalsIgnoreCase("TERMINATED")){
                System.out.println(line);
                pythonErrorLog.interrupt();

                pythonWriter.close();
                try{ pythonError.close(); } catch(Exception e){e.printStackTrace();}
                try{ Thread.sleep(Duration.ofSeconds(1));} catch (InterruptedException e) {}
                shutdown();
            }
        }
    }
    /**
     * Reached when the split-learning relay thread sees the end of Python's step; from here the
     * round waits for local weights as in a plain round.
     */
    public void uponContinueTrainingNotification(ContinueTrainingNotification not, short protoID){
        logger.info("Triggering  notification - waitForLocalRoundCompleted");
        waitForLocalRoundToComplete();
    }
    /**
     * Runs on the protocol thread after a receiver thread has handed a peer's weights to Python;
     * the round advances only when no replies remain.
     */
    public void uponProceedToNextRoundNotification(ProceedToNextRoundNotification not, short protoID){
        logger.info("Triggering  notification - proceedToNextRound");
        proceedToNextRound(false);
    }

    /**
     * Hex SHA-256 of the message and name joined by '::', giving a short fingerprint for logs.
     */
    public static String readableOutput(String msg, String attachName){
        return Hashing.sha256().hashString(msg+"::"+attachName, StandardCharsets.UTF_8).toString();
    }

    /**
     * Messages over 32 characters are replaced by their hex SHA-256, so large payloads such as
     * weights stay out of the log; shorter ones are returned unchanged.
     */
    public static String readableOutput(String msg){
        if(msg.length() > 32){
            return Hashing.sha256().hashString(msg, StandardCharsets.UTF_8).toString();
        }
        return msg;
    }

    /**
     * Entry point for gossip deliveries. A payload that fails to decode as a NodeMessage is only
     * logged. A decoded message whose train id differs from this node's, when both are non-empty,
     * is not handled, but the sender's record takes that train id. The node's own broadcasts are
     * dropped except round-completed, which brings its local weights into the round count.
     */
    private void handleDMessageDeliveryEvent(BroadcastDelivery msg, short proto){
        String payload = null;
        NodeMessage nm = null;

        try{
            nm = NodeMessage.fromByteArray(msg.getPayload());
        } catch (Exception e) {
            logger.error("Failed to deserialize UserMessage, falling back to String", e);
            payload = new String(msg.getPayload());
        }
        if(nm == null){
            logger.info(myHostEPG + " recv message (1): [" + msg.getSender() + "::::" + readableOutput(payload) + "]");
        } else {
            // An empty id on either side lets the message through, so a node that has not joined
            // yet still receives prepare, register and round-completed messages.
            if(!nm.getTrainId().equals(train_id) && !nm.getTrainId().isEmpty() && !train_id.isEmpty()){
                ClientData cd = this.clientIndexes.get(nm.getSenderId());
                if(cd != null){
                    cd.setTrainId(nm.getTrainId());
                }
                return;
            }

            if(msg.getSender().toString().equals(myHostEPG.toString()) && !nm.getAlias().equals(ROUND_COMPLETED_MESSAGE)) return;
            logger.warn("MSG ID: " + msg.getId() + " HOST: " + msg.getSender() + " label: " + nm.getAlias() );
            handleAliasDMessages(msg.getSender(), nm);
        }
    }

    /**
     * Dispatches on the alias. Most cases require the message's train id to equal the current one,
     * and each case also checks the local phase, so stale or repeated messages have no effect.
     */
    private void handleAliasDMessages(Host sender, NodeMessage nm){
        switch(nm.getAlias()){
            case ENTERING_TRAINING:
                if(nm.getTrainId().equals(train_id)) enteringTraining(sender, nm);
                break;
            case REGISTER_MESSAGE:
                receiveRegisterMessage(sender, nm);
                break;
            case PREPARE_TRAINING_MESSAGE:
                if(!this.running) prepareTrainingMessage(sender, nm.getRounds(), nm.getLocalEpoch(), nm.getTrainId());
                break;
            case READY_MESSAGE:
                if(this.sentStartMessage && nm.getTrainId().equals(train_id)) receiveReadyMessage(sender, nm.getSenderId());
                break;
            case START_TRAIN_MESSAGE:
                if(!this.running && nm.getTrainId().equals(train_id)) receiveStartMessage();
                break;
            case START_NEXTROUND_MESSAGE:
                // A running node takes the next round only when no round is marked as running. A
                // node not yet running adopts the announced round and starts training from it,
                // which is how a late joiner enters.
                if(this.running && !this.runningRound && nm.getTrainId().equals(train_id)) receiveStartNextRound(nm.getCurrentRound());
                else if(!this.running && nm.getTrainId().equals(train_id)) {
                    this.currentRound = nm.getCurrentRound();
                    receiveStartMessage();
                }
                break;
            case ROUND_COMPLETED_MESSAGE:
                // Weights count only for the current round. A node with no train id treats a
                // round-completed message as a cue to join late.
                if(this.running && nm.getTrainId().equals(train_id) && nm.getCurrentRound() == this.currentRound){
                    receiveRoundCompleted(sender,nm.getSenderId(), nm.getCurrentRound(), nm.getWeight(), nm.getTrainSetLen());
                } else if(!this.running && this.train_id.equals("")){
                    logger.warn("Received ROUND_COMPLETED while not in training -> trying to catch up...");
                    handleLateJoin(nm);
                }
                break;
            case TERMINATE_MESSAGE:
                // Terminate takes effect only when this node is already on the last round.
                if(nm.getTrainId().equals(train_id) && this.currentRound == this.rounds) terminate();
                break;
            default:
                logger.warn("Alias: " + nm.getAlias() + ", was not recognized!");
                break;
        }

    }

    /**
     * Marks training and the round as stopped, so later start and round messages are handled as on
     * an idle node.
     */
    private void terminate(){
        this.keepExecuting = true;
        this.running = false;
        this.runningRound = false;
    }

    /**
     * Joins a run in progress using the train id, round, total rounds and local epoch carried by a
     * peer's round-completed message. It sends Python the same three preparation lines as
     * prepareTrainingMessage, each answered by one line, and broadcasts entering-training so peers
     * add it to their participant count. Training itself starts when the next start-next-round
     * arrives.
     */
    private void handleLateJoin(NodeMessage nm) {
        this.train_id = nm.getTrainId();
        this.currentRound = nm.getCurrentRound();
        this.rounds = nm.getRounds();
        this.local_epoch = nm.getLocalEpoch();
        logger.warn("Attempting late join -> train_id: " + this.train_id + ", round: " + this.currentRound);

        this.missingClientReplies.set(getNumOnlinePeers());
        this.clientsInTraining.set(this.missingClientReplies.get());

        pythonWriter.println(this.rounds);
        pythonWriter.flush();
        System.out.println(pythonReader.nextLine());
        pythonWriter.println(this.local_epoch);
        pythonWriter.flush();
        System.out.println(pythonReader.nextLine());
        pythonWriter.println(this.missingClientReplies);
        pythonWriter.flush();
        System.out.println(pythonReader.nextLine());

        sendBroadcastRequest(ENTERING_TRAINING, this.train_id);
    }

    /**
     * A known sender adds one to the participant count and is stamped with this run and round; an
     * unknown sender is registered but not counted.
     */
    private void enteringTraining(Host sender, NodeMessage nm){
        ClientData cd = this.clientIndexes.get(nm.getSenderId());
        if(cd != null){
            this.clientsInTraining.incrementAndGet();
            cd.setTrainId(this.train_id);
            cd.setRound(this.currentRound);
        } else {
            // unknown sender: register it
            this.receiveRegisterMessage(sender, nm);
        }
    }

    /**
     * Starts Python training. It sends Start, skips output until 'Ready to Train', then reads
     * lines until one parses as an integer, the train set size. It sends the number of rounds
     * left, so 100 rounds from round 1 gives 100 and a late joiner at round 5 gives 96, then
     * begins the current round. All of this blocks the protocol thread.
     */
    private void receiveStartMessage(){
        logger.info("Received StartTrainingMessage");
        this.running = true;
        //Tell python to start training
        pythonWriter.println("Start");
        pythonWriter.flush();
        String line= "";
        while(!line.equals("Ready to Train")){
            line = pythonReader.nextLine();
            System.out.println(line);
        }
        while(true){
            try{
                String value = pythonReader.nextLine();
                logger.info("Train set lenght >> " + value);
                this.trainsetLenght = Integer.parseInt(value);
                break;
            } catch(NumberFormatException e){
                logger.warn("Error getting trainsetLen");
            }
        }
        pythonWriter.println(rounds - (currentRound - 1));
        pythonWriter.flush();

        receiveStartNextRound(currentRound);
    } 

    /**
     * Counts a ready reply from a peer on standby. When the last expected reply arrives, ready
     * peers are marked running under this train id, start is broadcast, the reply count is reset
     * to the participant count for the first round, and this node starts too. An unknown peer, or
     * one not on standby, is reported and not counted.
     */
    private void receiveReadyMessage(Host sender, String identifier){
        logger.info("Receive Ready Message");
        ClientData cd = this.clientIndexes.get(identifier);
        if(cd == null){
            System.err.println("Unknown client: " + identifier);
            if(controlThread != null) this.controlThread.interrupt();
            return;
        }
        if(cd.isStandby()){
            cd.setReady();
            missingClientReplies.decrementAndGet();
        } else {
            System.err.println("Client " + cd.getID() + " (" + cd.getIndex() + ") is in incorrect state " + cd.getStateText() + " expected " + ClientData.printState(ClientData.CState.STANDBY));
            if(controlThread != null) this.controlThread.interrupt();
            return;
        }
        if(missingClientReplies.get() == 0){
            for(ClientData c : clientData.values()){
                if(c.isReady()){
                    c.setTrainId(train_id);
                    c.setRunning();
                }
            }
            sendBroadcastRequest(START_TRAIN_MESSAGE, train_id);
            missingClientReplies.set(clientsInTraining.get());
            receiveStartMessage();
        }
    }

    /**
     * Adopts the run's train id, rounds and local epoch, and sets both counters to the number of
     * eligible peers. It sends Python the rounds, the local epoch and that count, reading one
     * reply line after each. The initiator then counts itself ready directly; other nodes
     * broadcast ready.
     */
    private void prepareTrainingMessage(Host sender, int rounds, int local_epoch, String TrainId){
        logger.info("Prepared Training Message Received.....");
        this.train_id = TrainId;
        System.out.println("setting train ID: " + this.train_id);

        // For example, with this node and two online peers not bound to another run, both counters
        // become 3.
        this.missingClientReplies.set(getNumOnlinePeers());
        this.clientsInTraining.set(this.missingClientReplies.get());
        this.rounds = rounds;
        this.local_epoch = local_epoch;
        pythonWriter.println(this.rounds);
        pythonWriter.flush();
        System.out.println(pythonReader.nextLine());
        pythonWriter.println(this.local_epoch);
        pythonWriter.flush();
        System.out.println(pythonReader.nextLine());
        // Printing the AtomicInteger writes its current value.
        pythonWriter.println(this.missingClientReplies);
        pythonWriter.flush();
        System.out.println(pythonReader.nextLine());
        
        if(sentStartMessage){
            receiveReadyMessage(myHostEPG, this.myIdentifier.toString());
        } else {
            // Inform clients you are ready to train
            sendBroadcastRequest(READY_MESSAGE, this.train_id);
        }

    }

    private int getNumOnlinePeers(){

        int onlineClients;
        // The initiator has set every client not offline, itself included, to standby, so it counts
        // standby clients. Other nodes count online ones. Either way a client counts only if its
        // train id is empty or matches this run.
        if(this.sentStartMessage){

            onlineClients = (int) clientIndexes.values().stream()
            .peek(client -> System.out.println("Checking: " + client.getStateText())) // Print state
            .filter(client -> client.isStandby() && (client.getTrainId().equals(this.train_id) || client.getTrainId().isEmpty()))
            .peek(client -> System.out.println("Passed filter: " + client.getStateText())) // Print after filtering
            .count();

        } else {
            
            onlineClients = (int) clientIndexes.values().stream()
            .peek(client -> System.out.println("Checking: " + client.getStateText())) // Print state
            .filter(client -> client.isOnline() && (client.getTrainId().equals(this.train_id) || client.getTrainId().isEmpty()))
            .peek(client -> System.out.println("Passed filter: " + client.getStateText())) // Print after filtering
            .count();

        } 

        return onlineClients;

    }

    /**
     * Handles a peer's register or entering message. A known id is brought back online, its host
     * is updated with the host map re-keyed when the address changed, and a non-empty train id
     * with its round is copied. A new id gets the next index and is added to all three maps; its
     * id string must parse as a UUID or fromString throws.
     */
    private void receiveRegisterMessage(Host sender, NodeMessage nm){

        if(this.clientIndexes.containsKey(nm.getSenderId())){
            ClientData cd = this.clientIndexes.get(nm.getSenderId());
            if(cd.isOffline()){
               cd.setOnline();
            }
            Host old = cd.checkHostIsUpToDate(sender);
            if(old != null){
                // A non-null result is the key the record was stored under; the record moves to
                // its current endpoint.
                this.clients.put(cd.getClientEndpoint(), this.clients.remove(old));
            }

            if(!nm.getTrainId().equals("")){
                cd.setTrainId(nm.getTrainId());
                cd.setRound(nm.getCurrentRound());
            }

        } else {
            UUID clientID = UUID.fromString(nm.getSenderId());
            int clientIndex = this.nextIndexToAtribute;
            this.nextIndexToAtribute++;

            ClientData cd = new ClientData(sender, clientID, clientIndex, nm.getTrainId(), nm.getCurrentRound());
            this.clientIndexes.put(nm.getSenderId(),cd);
            this.clientData.put(clientIndex,cd);
            this.clients.put(sender,cd);
        }
    }

    /**
     * Begins a round and records its start time. For rounds after the first it asks fl_or_sl,
     * which also tells Python the mode. With split learning, a thread relays each SEND_TO_HELPER
     * payload to a helper over the client-server channel until Python prints SL_WORK_DONE, then
     * hands off to waiting for local weights; otherwise it waits for the weights at once.
     */
    private void receiveStartNextRound(int current_round) {

        this.runningRound = true;
        this.startTime = System.nanoTime();

        this.currentRound = current_round;
        System.err.println("Starting round " + this.currentRound);

        // Round 1 short-circuits before fl_or_sl, so no mode line is written to Python in the
        // first round.
        if(this.currentRound != 1 && fl_or_sl()){
            logger.info("injecting training type");
            this.trainingThread = new Thread(()->{
                // wait until python terminates the training step and replies with the next step
                String label = "";
                logger.warn("STARTING COMUNICATION BETWEEN NODE AND HELPER");
                // start communication between helper and node
                while(!label.equals(SL_WORK_DONE)){
                    label = pythonReader.nextLine();

                    switch (label){
                        case SEND_TO_HELPER -> {
                            String dataObj = pythonReader.nextLine();

                            // use the first known helper
                           Optional<Host> helperOpt = this.helpers.keySet().stream().findFirst();


                           if(helperOpt.isPresent()){
                                Host helper = helperOpt.get();
                                logger.info("A enviar para helper: " + helper + " tcpChannel: " + this.tcpChannel);
                                // Helper replies arriving as TCPRegisterReplyMessage are written
                                // to Python by their handler.
                                this.sendMessage(this.tcpChannel, new TCPRegisterMessage("FWD", dataObj), helper);

                           } else {
                                logger.warn("There is no Helper available to receive the request!");
                           }
                        }
                        // Lines other than the two labels are skipped.
                        default -> {
                        }
                    }
                }
                // Continues on the protocol thread through a notification instead of from this
                // helper thread.
                triggerNotification(new ContinueTrainingNotification());
            });
            this.trainingThread.start();
        } else {
            waitForLocalRoundToComplete();
        }
    }

    /**
     * Records the arrival time, then hands the weights to a new thread. That thread waits for the
     * local gate, drops weights from an earlier round, and writes a three-line record to Python:
     * 'OK' with the participant count and sender, then the train set length, then the weights.
     * Each accepted record lowers the reply count and asks the protocol thread to try advancing.
     * Multi-line weights are refused because they would break the line framing.
     */
    private void receiveRoundCompleted(Host sender, String senderId, int received_current_round, String weights, int trainset_len){
        if(!isSingleLine(weights)){
            logger.warn("Ignoring weights from " + sender + ": payload spans multiple lines");
            return;
        }
        // Time is measured from this node's own round start; a start 2,500,000,000 ns earlier
        // gives 2500 ms.
        ClientTimes ct =  new ClientTimes(sender, senderId, (System.nanoTime() - this.startTime) / 1_000_000);
        this.roundTimes.computeIfAbsent(received_current_round, k -> new ArrayList<>()).add(ct);
        
        // handle the received weights on a separate thread
        new Thread(() -> {
            // wait until the node is ready to received weights
            this.roundLock.lock();
            try{
                while(!this.openToReceiveWeigths){
                    System.err.println("Wait until the node finishes the current round ...");
                    this.canReceiveWeights.await();
                }
            } catch(InterruptedException e){
                Thread.currentThread().interrupt();
                logger.error("Interrupted while waiting to receive weights", e);
                return;
            } finally {
                this.roundLock.unlock();
            }
            
            // Avoid sending weights to python if they belong to the previous round
            if(received_current_round < this.currentRound){
                logger.warn("Ignoring weights from " +sender +", cause it belongs to the previous round (" + received_current_round + ")");
                return;
            }
    
            ClientData cd = this.clientIndexes.get(senderId);
            if(cd != null){
                    
                cd.setWaiting();
    
                // A peer first seen without a run id is attached to this run.
                if(cd.getTrainId().isEmpty()) cd.setTrainId(this.train_id);
                
                try{
                    this.weightsSemaphore.acquire();
                    this.pythonWriter.println("OK " + this.clientsInTraining.get() + " " + sender);
                    this.pythonWriter.flush();
                    this.pythonWriter.println(trainset_len);
                    this.pythonWriter.flush();
                    this.pythonWriter.println(weights);
                    this.pythonWriter.flush();
                    this.missingClientReplies.decrementAndGet();
                } catch(InterruptedException e){
                    Thread.currentThread().interrupt();
                    logger.error("Semaphore Error: " + e);
                } finally{
                    this.weightsSemaphore.release();
                }
    
            } else {
                System.err.println("Received a RoundCompletedMessage from a client (" + senderId + ") in the incorrect state shoudb be " + ClientData.printState(ClientData.CState.RUNNING) + ")");
                if(controlThread != null) this.controlThread.interrupt();
                return;
            }

            // Triggered after each record; proceedToNextRound does nothing until the count reaches
            // zero.
            this.triggerNotification(new ProceedToNextRoundNotification());

        }).start();
        

    }

    /**
     * Tells Python the round's mode by writing one line, empty for plain federated learning or
     * True for split learning, and returns whether split learning is used: only when it is enabled
     * and at least one helper is known.
     */
    private boolean fl_or_sl() {
        //Need better way to choose
        if(!this.SL || this.helpers.isEmpty()){
            logger.warn("Using Federated Learning only");
            this.pythonWriter.println("");
            this.pythonWriter.flush();
            return false;
        }

        if(this.SL) {
            logger.warn("Using Split Learning");
            this.pythonWriter.println("True");
            this.pythonWriter.flush();
        }
        
        return this.SL;
    } 


    /**
     * Advances once every awaited reply is in, or unconditionally when freePass is set after a
     * participant is lost. It closes the weights gate, flags participants of this run not in
     * Waiting, and increments the round. It then either restarts waiting participants, broadcasts
     * start-next-round, resets the reply count and starts locally, or, past the last round,
     * broadcasts terminate and starts cleanup. Flagged participants only cause a console
     * interrupt.
     */
    private void proceedToNextRound(Boolean freePass){
        if(missingClientReplies.get() == 0 || freePass){
            this.openToReceiveWeigths = false;
            boolean cleanUpTerminal = false;
            for(ClientData c : clients.values()){
                if(!c.isWaiting() && c.getTrainId().equals(train_id)) {
                    System.err.println("Client " + c.getID() + "(" + c.getClientEndpoint() + ") is not in Waiting state");
                    cleanUpTerminal = true;
                }
            }

            // With rounds = 3, finishing round 3 makes this 4, which exceeds rounds and ends
            // training.
            this.currentRound ++;

            if(this.currentRound <= rounds){
                for(ClientData h : clientData.values()){
                    if(h.isWaiting() && h.getTrainId().equals(train_id)){
                        h.setRound(this.currentRound);
                        h.setRunning();
                    }
                }

                this.sendBroadcastRequest(START_NEXTROUND_MESSAGE, train_id);
                this.missingClientReplies.set(clientsInTraining.get());
                this.receiveStartNextRound(this.currentRound);
            } else {
                this.sendBroadcastRequest(TERMINATE_MESSAGE, train_id);
                terminate();
                if(controlThread != null) this.controlThread.interrupt();
                System.out.println("\nCleanUp Notification");
                // Cleanup runs as a notification, so its blocking read of Python happens after
                // this handler returns.
                triggerNotification(new CleanUpNotification());
            }
            if(cleanUpTerminal && controlThread != null) this.controlThread.interrupt();
        }
    }

    /**
     * Every announced channel is shared with this protocol. The gossip channel becomes the
     * default, and the client-server channel is kept for helper traffic, with handlers and
     * serializers for the three point-to-point messages.
     */
    public void uponChannelAvailableNotification(ChannelAvailableNotification not, short protoID){
        logger.info("Channel available for protocol ID: " + protoID);
        registerSharedChannel(not.getChannelID());
        // eager push gossip protocol
        if (protoID == EagerPushGossipBroadcast.PROTO_ID) {
            logger.info("Setting default channel to EagerPushGossip: " + not.getChannelID());
            setDefaultChannel(not.getChannelID());
        }

        // client protocol
        if (protoID == ClientProtocol.PROTOCOL_ID) {
            this.tcpChannel = not.getChannelID();
            logger.info("Channel Client Protocol: " + not.getChannelID());
            try {
                registerMessageHandler(not.getChannelID(), RegisterMessage.MSG_CODE, this::uponReceiveRegisterMessage);
                registerMessageHandler(not.getChannelID(), TCPRegisterMessage.MSG_CODE, this::uponReceiveTCPRegisterMessage);
                registerMessageHandler(not.getChannelID(), TCPRegisterReplyMessage.MSG_CODE, this::uponReceiveTCPRegisterReplyMessage);

                registerMessageSerializer(not.getChannelID(), RegisterMessage.MSG_CODE, RegisterMessage.serializer);
                registerMessageSerializer(not.getChannelID(), TCPRegisterMessage.MSG_CODE, TCPRegisterMessage.serializer);
                registerMessageSerializer(not.getChannelID(), TCPRegisterReplyMessage.MSG_CODE, TCPRegisterReplyMessage.serializer);
            } catch (HandlerRegistrationException e) {
                e.printStackTrace();
                System.exit(1);
            }
        }
    }

    /**
     * Registers a helper that connected over the client-server channel. A known helper is brought
     * back online. A new one gets the next helper index and a record holding its client-server
     * host and the gossip host derived from it; its host id must parse as a UUID.
     */
    public void uponReceiveRegisterMessage(RegisterMessage m, Host from, short protoId, int channel) {

        logger.info("RECEIVE REGISTER MESSAGE FROM HELPER: " + from);

        if(this.helpers.containsKey(from)){
            HelperData cd = this.helpers.get(from);
            if(cd.isOffline()){
               cd.setOnline();
            }

        } else {
            UUID helperID = UUID.fromString(m.getHostID());
            int helperIndex = this.nextIndexToAtributeToHelpers;
            this.nextIndexToAtributeToHelpers++;


            Host eager_host = getHostFromClientServerToEagerPush(from);
            HelperData hd = new HelperData(eager_host, from, helperID, helperIndex);
            this.helpers.put(from, hd);
            this.helpersData.put(helperIndex,hd);
        }
    }

    /**
     * The client-server port is one above the gossip port, so 5557 becomes 5556.
     */
    private Host getHostFromClientServerToEagerPush(Host h){
        InetAddress address = h.getAddress();
        int port = h.getPort() - 1;
        return new Host(address, port);
    }

    /**
     * Only logs; nothing is forwarded.
     */
    public void uponReceiveTCPRegisterMessage(TCPRegisterMessage m, Host from, short protoId, int channel) {
        logger.warn("!!! uponReceiveTCPRegisterMessage !!!");
    }

    /**
     * Writes a helper's reply to Python as one line, refusing data with a line break, which would
     * split it into several lines.
     */
    public void uponReceiveTCPRegisterReplyMessage(TCPRegisterReplyMessage m, Host from, short protoId, int channel) {
        String data = m.getData();
        if(!isSingleLine(data)){
            logger.warn("Ignoring reply from " + from + ": payload spans multiple lines");
            return;
        }
        pythonWriter.println(data);
        pythonWriter.flush();
    }

    /**
     * Line terminators checked are LF, CR, NEL and the Unicode line and paragraph separators; null
     * counts as a single line.
     */
    private static boolean isSingleLine(String s){
        return s == null || s.chars().noneMatch(c -> c == '\n' || c == '\r' || c == '\u0085' || c == '\u2028' || c == '\u2029');
    }

    /**
     * HyParView reports its own endpoint, and port + 1 gives the gossip host. Each new neighbor
     * interrupts the console to redraw the prompt and triggers a register broadcast with the
     * current train id, so peers learn of this node.
     */
    public void uponNeighborUP(NeighborUp not, short protoID){
        Host h = new Host(not.getPeer().getAddress(), not.getPeer().getPort() + 1);
        logger.info("New neighbor: " + h);
        if(controlThread != null) this.controlThread.interrupt();
        this.sendBroadcastRequest(REGISTER_MESSAGE, this.train_id);
    }

    /**
     * Broadcast with no weights. It sleeps one second first, on the caller's thread, so
     * protocol-thread callers are held for that time. A serialization error is logged and the
     * message is not sent.
     */
    private void sendBroadcastRequest(String alias, String train_id){
        NodeMessage userMsg = new NodeMessage(this.myIdentifier.toString(), alias, train_id, "", this.rounds,this.local_epoch, this.currentRound);

        byte[] payload = null;
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            logger.warn("Thread sleep interrupted", e);
        }

        try {
            payload = userMsg.toByteArray();
            BroadcastRequest request = new BroadcastRequest(this.myHostEPG, payload, eagerPush.getProtoId());
            this.sendRequest(request, eagerPush.getProtoId());
        } catch (Exception e) {
            logger.error("Failed to serialize NodeMessage, falling back to String", e);
        }

    }

    /**
     * Broadcast carrying explicit rounds and local epoch instead of this node's fields; the
     * prepare message uses it.
     */
    private void sendBroadcastRequest(String alias, String weights, int local_epoch, String train_id, int rounds){
        NodeMessage userMsg = new NodeMessage(this.myIdentifier.toString(), alias, train_id, weights, rounds,local_epoch, this.currentRound);

        byte[] payload = null;

        try {
            payload = userMsg.toByteArray();
            BroadcastRequest request = new BroadcastRequest(this.myHostEPG, payload, eagerPush.getProtoId());
            this.sendRequest(request, eagerPush.getProtoId());
        } catch (Exception e) {
            logger.error("Failed to serialize NodeMessage, falling back to String", e);
        }
    }

    /**
     * Broadcast of a round's weights with their round number and train set size.
     */
    private void sendBroadcastRequest(String alias, int current_round, String weights, int trainSetLenght, String train_id){
        NodeMessage userMsg = new NodeMessage(this.myIdentifier.toString(), alias,train_id, current_round, weights, trainSetLenght, this.rounds, this.local_epoch);

        byte[] payload = null;

        try {
            payload = userMsg.toByteArray();
            BroadcastRequest request = new BroadcastRequest(this.myHostEPG, payload, eagerPush.getProtoId());
            this.sendRequest(request, eagerPush.getProtoId());
        } catch (Exception e) {
            logger.error("Failed to serialize NodeMessage, falling back to String", e);
        }
    }

    /**
     * Maps the lost HyParView peer to its gossip host. A peer that is running, or belongs to this
     * run, is removed from both counters, and if that leaves no replies outstanding while
     * training, the round advances with freePass. The peer is then marked offline. When no peer
     * matches, the raw peer host is looked up among helpers, and a match moves to the offline
     * helper map.
     */
    public void uponNeighborDOWN(NeighborDown not, short protoID){
        Host h = new Host(not.getPeer().getAddress(), not.getPeer().getPort() + 1);
        logger.info("Neighbor lost: " + h);

        ClientData cd = this.clients.get(h);
        if(cd != null){
            logger.info("Neighbor lost: " + h + " Old state: " + cd.getStateText());
            if (cd.isRunning() || cd.getTrainId().equals(train_id)) {
                synchronized (this) {
                    clientsInTraining.decrementAndGet();
                    missingClientReplies.decrementAndGet();
                    if (missingClientReplies.get() == 0 && running) {
                        proceedToNextRound(true);
                    }
                }
            }
            cd.setOffline();
        } else {
            h = not.getPeer();
            HelperData helper = this.helpers.get(h);
            if(helper != null){
                logger.info("Helper lost: " + h + " Old state: " + helper.getStateText());
                helper.setOffline();
                helpers.remove(h);
                helpers_offline.put(h, helper);
            }
        }
        if(controlThread != null) this.controlThread.interrupt();
    }


    /**
     * Starts Babel's protocols and then the console; setup must have run first.
     */
    public void start(){
        babel.start();
        logger.info("Babel is started");
        if(controlThread != null) this.controlThread.start();
    }

    /**
     * If the first argument is an existing file, with symbolic links not followed, it becomes the
     * configuration file and is dropped before the remaining arguments go to Babel.loadConfig.
     */
    public static void main(String[] args) throws ProtocolAlreadyExistsException, HandlerRegistrationException, IOException {

        boolean hasConfigFile = false;
        if (args.length >= 1 && Files.exists(Path.of(args[0]), LinkOption.NOFOLLOW_LINKS)) {
            configFileName = args[0];
            hasConfigFile = true;
        }
        args = Arrays.copyOfRange(args, hasConfigFile ? 1 : 0, args.length);


        DecentralizedFL node = new DecentralizedFL(args);
        node.setup();
        node.start();
    }
}
