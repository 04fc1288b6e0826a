package com.example.client;

import grpcEratosthenesAPI.GrpcEratosthenesAPI;
import grpcEratosthenesAPI.GrpcEratosthenesEndpointsGrpc;

import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.stub.StreamObserver;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

/**
 * The GRPCClient class provides a client interface for interacting with a gRPC server,
 * for policy-related operations such as adding and querying policies and for
 * trust score operations on devices.
 * 
 * It uses asynchronous calls to communicate with the server via gRPC, handling responses 
 * via a PolicyResponseHandler and a TrustScoreResponseHandler and managing pending requests in queues.
 *
 */
public class GRPCClient {
        /**
         * Keepalive pings are sent every 60 seconds even with no active call, which keeps the
         * long-lived streams from being dropped as idle.
         */
        private final ManagedChannel channel;
        private final GrpcEratosthenesEndpointsGrpc.GrpcEratosthenesEndpointsStub asyncStub;
        private final PolicyResponseHandler policyResponseHandler;
        private final TrustScoreResponseHandler trustScoreResponseHandler;
        private final ConcurrentLinkedQueue<CompletableFuture<GrpcEratosthenesAPI.PolicyMessage>> pendingPolicyRequests = new ConcurrentLinkedQueue<>();
        private final ConcurrentLinkedQueue<CompletableFuture<GrpcEratosthenesAPI.DeviceMessage>> pendingTrustScoreRequests = new ConcurrentLinkedQueue<>();
        /**
         * Fixed identifier sent on every message, so all instances of this client present the same
         * ID to the server.
         */
        private final String clientID = "1231";
        private StreamObserver<GrpcEratosthenesAPI.PolicyMessage> policyRequestObserver;
        private StreamObserver<GrpcEratosthenesAPI.DeviceMessage> trustScoreRequestObserver;
    
    /**
     * Constructor for the GRPCClient class.
     * 
     * Creates a managed channel with the specified host and port using gRPC's ManagedChannelBuilder.
     * Initializes the async stub for asynchronous gRPC operations and starts the policy and trust score subscriptions.
     *
     * @param host the hostname or IP address of the gRPC server.
     * @param port the port on which the gRPC server is listening.
     * @param useTLS whether or not to use TLS for the gRPC connection.
     * @param policyResponseHandler the handler for processing policy-related responses.
     * @param trustScoreResponseHandler the handler for processing trust score responses.
     * @throws SSLException if there is an error with the SSL/TLS configuration (currently unused).
     */
    public GRPCClient(String host, int port, boolean useTLS, PolicyResponseHandler policyResponseHandler, TrustScoreResponseHandler trustScoreResponseHandler) throws SSLException {
        // TLS with the platform's default trust settings, or plaintext when TLS is not requested
        ManagedChannelBuilder<?> channelBuilder = ManagedChannelBuilder.forAddress(host, port)
                .keepAliveWithoutCalls(true) // Enable keepalive without active calls
                .keepAliveTime(60, TimeUnit.SECONDS) // Send pings every 60 seconds
                .idleTimeout(10, TimeUnit.MINUTES);
        if (useTLS) {
            channelBuilder.useTransportSecurity();
        } else {
            channelBuilder.usePlaintext();
        }
        channel = channelBuilder.build();
        asyncStub = GrpcEratosthenesEndpointsGrpc.newStub(channel);
        this.policyResponseHandler = policyResponseHandler;
        this.trustScoreResponseHandler = trustScoreResponseHandler;
        // Both streams are opened in the constructor, so request methods assume the observers are
        // already set and never check them for null.
        startSubscription();
    }
    
    
    /**
     * Initializes the subscription process by creating stream observers for handling responses from 
     * the gRPC server. Once a response observer is defined, it subscribes to the server using 
     * a subscription message.
     * 
     * The stream observers handle incoming responses, process them based on the action type, and invoke 
     * the appropriate handler methods from the PolicyResponseHandler or TrustScoreResponseHandler.
     * 
     * On stream errors all pending requests in the queue are completed exceptionally.
     */
    private void startSubscription() {
        // Create the response observer for handling server responses
        StreamObserver<GrpcEratosthenesAPI.PolicyMessage> policyResponseObserver = new StreamObserver<GrpcEratosthenesAPI.PolicyMessage>() {
            
            /**
             * Called when a response is received from the gRPC server.
             * 
             * Processes the received PolicyMessage and handles it based on the action type (ADDPOLICY, QUERYPOLICY, etc.).
             * 
             * @param value the PolicyMessage received from the server.
             */
            @Override
            public void onNext(GrpcEratosthenesAPI.PolicyMessage value) {

                System.out.println("OnNext del response." + value.getAction());
                // The server's reply to the subscription message carries no pending future, so it
                // must be dropped here; polling for it would shift every later reply onto the
                // wrong request.
                if (value.getAction().equals(GrpcEratosthenesAPI.Action.SUBSCRIBE)){
                    return;
                }

                // Responses are matched to requests purely by arrival order: the oldest pending
                // future gets this reply. This holds only if the server answers every policy
                // request exactly once and in the order sent, and never answers the subscription
                // message with an action other than SUBSCRIBE.
                CompletableFuture<GrpcEratosthenesAPI.PolicyMessage> future = pendingPolicyRequests.poll();
                System.out.println("pending requests." + future);
                
                if (future != null) {
                    switch (value.getAction()) {
                        case ADDPOLICY:
                        System.out.println("Case addpolicy."+ pendingPolicyRequests.size());
                            policyResponseHandler.handleAddPolicyResponse(future, value);
                            break;
                        case QUERYPOLICY:
                            System.out.println("case query policy." + pendingPolicyRequests.size());
                            policyResponseHandler.handleQueryPolicyResponse(future, value);
                            break;
                        // A reply with any other action has already consumed a future from the
                        // queue but leaves it uncompleted, so the caller of that request waits
                        // forever.
                        default:
                        
                            break;
                    }
                }
            }
            
            /**
             * Called when an error occurs during the stream.
             * 
             * Logs the error and completes all pending requests with the exception.
             * 
             * @param t the error that occurred during the stream.
             */
            @Override
            public void onError(Throwable t) {
                t.printStackTrace();
                // Complete all pending futures with the error
                CompletableFuture<GrpcEratosthenesAPI.PolicyMessage> future;
                // Drains the queue so no caller waits on a stream that can no longer deliver
                // replies. Requests sent after this point are still queued but will never be
                // answered on this stream.
                while ((future = pendingPolicyRequests.poll()) != null) {
                    future.completeExceptionally(t);
                }
            }
            
            /**
             * Called when the stream is completed by the server.
             * 
             * Logs a message to indicate that the policy stream has completed successfully, and
             * fails the requests still pending, as no reply can come for them.
             */
            @Override
            public void onCompleted() {
                System.out.println("Policy Stream completed.");
                CompletableFuture<GrpcEratosthenesAPI.PolicyMessage> future;
                while ((future = pendingPolicyRequests.poll()) != null) {
                    future.completeExceptionally(new IllegalStateException("Policy stream completed"));
                }
            }
        };
        
        // Opens the bidirectional policy stream; every later policy request is written to this
        // same observer.
        policyRequestObserver = asyncStub.policyServices(policyResponseObserver);
        // Send the subscription message
        GrpcEratosthenesAPI.PolicyMessage subscriptionMessage = GrpcEratosthenesAPI.PolicyMessage.newBuilder().setAction(GrpcEratosthenesAPI.Action.SUBSCRIBE).setClientID(this.clientID).build();
        // The subscription is sent before any request, because the response observer skips the
        // SUBSCRIBE reply instead of pairing it with a future.
        policyRequestObserver.onNext(subscriptionMessage);


        StreamObserver<GrpcEratosthenesAPI.DeviceMessage> trustScoreResponseObserver = new StreamObserver<GrpcEratosthenesAPI.DeviceMessage>() {
            @Override
            public void onNext(GrpcEratosthenesAPI.DeviceMessage value) {
                System.out.println("OnNext del response para TrustScore: " + value.getAction());
                // As on the policy stream, the SUBSCRIBE reply carries no pending future and is
                // dropped before polling.
                if (value.getAction().equals(GrpcEratosthenesAPI.Action.SUBSCRIBE)){
                    return;
                }
                CompletableFuture<GrpcEratosthenesAPI.DeviceMessage> future = pendingTrustScoreRequests.poll();
                System.out.println("pending TrustScore requests: " + future);
                
                if (future != null) {
                    switch (value.getAction()) {
                        case CREATETRUSTSCORE:
                        System.out.println("Handling create trust score response");
                            trustScoreResponseHandler.handleCreateTrustScoreResponse(future, value);
                            break;
                        case READTRUSTSCORE:
                        System.out.println("Handling read trust score response");
                            trustScoreResponseHandler.handleReadTrustScoreResponse(future, value);
                            break;
                        case UPDATETRUSTSCORE:
                        System.out.println("Handling update trust score response");
                            trustScoreResponseHandler.handleUpdateTrustScoreResponse(future, value);
                            break;
                        case DELETETRUSTSCORE:
                        System.out.println("Handling delete trust score response");
                            trustScoreResponseHandler.handleDeleteTrustScoreResponse(future, value);
                            break;
                        // The polled future is dropped without being completed, so its caller
                        // never receives a result.
                        default:
                        System.out.println("Received an unknown action type for TrustScore");
                        break;
                    }
                }
            }
    
            @Override
            public void onError(Throwable t) {
                System.err.println("TrustScoreServices Stream onError: " + t.getMessage());
                CompletableFuture<GrpcEratosthenesAPI.DeviceMessage> future;
                while ((future = pendingTrustScoreRequests.poll()) != null) {
                    future.completeExceptionally(t);
                }
            }
    
            @Override
            public void onCompleted() {
                System.out.println("TrustScoreServices Stream onCompleted");
                CompletableFuture<GrpcEratosthenesAPI.DeviceMessage> future;
                while ((future = pendingTrustScoreRequests.poll()) != null) {
                    future.completeExceptionally(new IllegalStateException("TrustScoreServices stream completed"));
                }
            }
        };
    
        // A second, independent stream for trust score messages with its own pending queue.
        trustScoreRequestObserver = asyncStub.trustScoreServices(trustScoreResponseObserver);
        GrpcEratosthenesAPI.DeviceMessage trustScoreSubscriptionMessage = GrpcEratosthenesAPI.DeviceMessage.newBuilder().setAction(GrpcEratosthenesAPI.Action.SUBSCRIBE).setClientID(this.clientID).build();
        trustScoreRequestObserver.onNext(trustScoreSubscriptionMessage);
    }
    
    /**
     * Sends an asynchronous request to add a policy to the gRPC server.
     * 
     * Creates a PolicyMessage with the ADDPOLICY action and the specified policy JSON.
     * Sends the request to the server and returns a CompletableFuture to handle the response.
     *
     * @param policyJSON the JSON representation of the policy to be added.
     * @return a CompletableFuture representing the asynchronous response to the policy addition.
     */
    public synchronized CompletableFuture<GrpcEratosthenesAPI.PolicyMessage> addPolicy(String policyJSON) {
        CompletableFuture<GrpcEratosthenesAPI.PolicyMessage> future = new CompletableFuture<>();
        // The future is queued before the message is sent, so a reply that arrives immediately
        // still finds it. Reversing these two steps could let the reply poll an empty queue and be
        // lost.
        pendingPolicyRequests.add(future);

        GrpcEratosthenesAPI.PolicyMessage message = GrpcEratosthenesAPI.PolicyMessage.newBuilder()
                .setAction(GrpcEratosthenesAPI.Action.ADDPOLICY)
                .setPolicyJSON(policyJSON)
                .setClientID(this.clientID)
                .build();
                
        // StreamObserver is not thread-safe, so the request methods are synchronized: each one
        // queues its future and sends its message before another caller can do either.
        policyRequestObserver.onNext(message);
        
        return future;
    }
    
    
    /**
     * Sends an asynchronous request to query a policy from the gRPC server.
     * 
     * Creates a PolicyMessage with the QUERYPOLICY action and the specified policy ID and access rights JSON.
     * Sends the request to the server and returns a CompletableFuture to handle the response.
     *
     * @param id the ID of the policy to query.
     * @param accessRightsJSON the JSON representation of the access rights related to the policy.
     * @return a CompletableFuture representing the asynchronous response to the policy query.
     */
    public synchronized CompletableFuture<GrpcEratosthenesAPI.PolicyMessage> queryPolicy(String id, String accessRightsJSON) {
        CompletableFuture<GrpcEratosthenesAPI.PolicyMessage> future = new CompletableFuture<>();
        // Shares one FIFO queue with addPolicy, so add and query requests must be answered in the
        // same interleaved order in which they were sent.
        pendingPolicyRequests.add(future);

        GrpcEratosthenesAPI.PolicyMessage message = GrpcEratosthenesAPI.PolicyMessage.newBuilder()
                .setAction(GrpcEratosthenesAPI.Action.QUERYPOLICY)
                .setClientID(this.clientID)
                .setId(id)
                .setAccessRightsJSON(accessRightsJSON)
                .build();
                
        policyRequestObserver.onNext(message);
        return future;        
    }    

    /**
     * Half-closes the policy and trust score streams, then shuts the channel down. Waits at most
     * 5 seconds, then forces termination if the channel has not terminated yet.
     */
    public void shutdown() throws InterruptedException {
        if (policyRequestObserver != null) {
            policyRequestObserver.onCompleted();
        }
        if (trustScoreRequestObserver != null) {
            trustScoreRequestObserver.onCompleted();
        }
        if (!channel.shutdown().awaitTermination(5, TimeUnit.SECONDS)) {
            channel.shutdownNow();
        }
    }

    /**
     * Sends a CREATETRUSTSCORE message and returns a future completed by the handler when the
     * matching reply arrives in order.
     */
    public synchronized CompletableFuture<GrpcEratosthenesAPI.DeviceMessage> createTrustScore(String deviceID, float score) {
        CompletableFuture<GrpcEratosthenesAPI.DeviceMessage> future = new CompletableFuture<>();
        // Queued before sending for the same reason as in addPolicy; all four trust score
        // operations share this single ordered queue.
        pendingTrustScoreRequests.add(future);

        GrpcEratosthenesAPI.DeviceMessage message = GrpcEratosthenesAPI.DeviceMessage.newBuilder()
                .setAction(GrpcEratosthenesAPI.Action.CREATETRUSTSCORE)
                .setDeviceID(deviceID)
                .setScore(score)
                .setClientID(this.clientID)
                .build();
                
        trustScoreRequestObserver.onNext(message);
        return future;
    }

    public synchronized CompletableFuture<GrpcEratosthenesAPI.DeviceMessage> readTrustScore(String deviceID) {
        CompletableFuture<GrpcEratosthenesAPI.DeviceMessage> future = new CompletableFuture<>();
        pendingTrustScoreRequests.add(future);

        GrpcEratosthenesAPI.DeviceMessage message = GrpcEratosthenesAPI.DeviceMessage.newBuilder()
                .setAction(GrpcEratosthenesAPI.Action.READTRUSTSCORE)
                .setDeviceID(deviceID)
                .setClientID(this.clientID)
                .build();
        trustScoreRequestObserver.onNext(message);
        return future;
    }

    public synchronized CompletableFuture<GrpcEratosthenesAPI.DeviceMessage> updateTrustScore(String deviceID, float score) {
        CompletableFuture<GrpcEratosthenesAPI.DeviceMessage> future = new CompletableFuture<>();
        pendingTrustScoreRequests.add(future);

        GrpcEratosthenesAPI.DeviceMessage message = GrpcEratosthenesAPI.DeviceMessage.newBuilder()
                .setAction(GrpcEratosthenesAPI.Action.UPDATETRUSTSCORE)
                .setDeviceID(deviceID)
                .setScore(score)
                .setClientID(this.clientID)
                .build();
        trustScoreRequestObserver.onNext(message);
        return future;
    }

    public synchronized CompletableFuture<GrpcEratosthenesAPI.DeviceMessage> deleteTrustScore(String deviceID) {
        CompletableFuture<GrpcEratosthenesAPI.DeviceMessage> future = new CompletableFuture<>();
        pendingTrustScoreRequests.add(future);

        GrpcEratosthenesAPI.DeviceMessage message = GrpcEratosthenesAPI.DeviceMessage.newBuilder()
                .setAction(GrpcEratosthenesAPI.Action.DELETETRUSTSCORE)
                .setDeviceID(deviceID)
                .setClientID(this.clientID)
                .build();
        trustScoreRequestObserver.onNext(message);
        return future;
    }
}
