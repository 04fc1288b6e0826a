/*
 * Tests GRPCClient against a gRPC server started on localhost. connect stores that server in the
 * server field, which stopServer shuts down after each test, and returns a client without TLS that
 * uses ClientExample.Handler for both reply kinds. Most tests talk to a fresh StubServer. The last
 * test uses a service whose streams take messages but never answer, to check that pending futures
 * fail once the server is gone. await bounds every wait to five seconds, so a lost reply fails a
 * test instead of hanging it.
 */
package com.example.client;

import com.example.ClientExample;
import com.example.stub.StubServer;

import grpcEratosthenesAPI.GrpcEratosthenesAPI;
import grpcEratosthenesAPI.GrpcEratosthenesEndpointsGrpc;

import io.grpc.BindableService;
import io.grpc.Server;
import io.grpc.ServerBuilder;
import io.grpc.stub.StreamObserver;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GRPCClientTest {
    private Server server;

    private GRPCClient connect(BindableService service) throws Exception {
        // Port 0 lets the system pick a free port, and getPort gives the chosen one after start,
        // so tests never clash over a fixed port.
        server = ServerBuilder.forPort(0).addService(service).build().start();
        ClientExample.Handler handler = new ClientExample.Handler();
        return new GRPCClient("localhost", server.getPort(), false, handler, handler);
    }

    private static <T> T await(CompletableFuture<T> future) throws Exception {
        return future.get(5, TimeUnit.SECONDS);
    }

    @AfterEach
    void stopServer() {
        // server is set only by connect, so every test must call connect before this runs;
        // shutdownNow also cancels any call still open.
        server.shutdownNow();
    }

    @Test
    void addedPoliciesAreQueriedByTheirIds() throws Exception {
        GRPCClient client = connect(new StubServer());
        // Each test builds a new StubServer, so its counter starts at zero and these ids come back
        // as "1" and "2".
        String doorId = await(client.addPolicy("{\"resource\": \"door\"}")).getId();
        String cameraId = await(client.addPolicy("{\"resource\": \"camera\"}")).getId();

        GrpcEratosthenesAPI.PolicyMessage door = await(client.queryPolicy(doorId, "{\"role\": \"admin\"}"));
        // StubServer echoes the request's action, so QUERYPOLICY shows this reply answers the
        // query and not an add.
        assertEquals(GrpcEratosthenesAPI.Action.QUERYPOLICY, door.getAction());
        assertEquals("{\"resource\": \"door\"}", door.getPolicyJSON());
        // Querying with empty access rights still returns the camera policy, since StubServer
        // looks policies up by id alone.
        assertEquals("{\"resource\": \"camera\"}", await(client.queryPolicy(cameraId, "{}")).getPolicyJSON());
    }

    @Test
    void trustScoreIsCreatedRightAfterConnectingThenReadUpdatedAndDeleted() throws Exception {
        GRPCClient client = connect(new StubServer());
        // assertEquals compares floats exactly; 0.25 and 0.75 are exact in binary, so the round
        // trip must give them back unchanged.
        assertEquals(0.25f, await(client.createTrustScore("d0", 0.25f)).getScore());
        assertEquals(0.25f, await(client.readTrustScore("d0")).getScore());
        assertEquals(0.75f, await(client.updateTrustScore("d0", 0.75f)).getScore());
        assertEquals(0.75f, await(client.readTrustScore("d0")).getScore());

        GrpcEratosthenesAPI.DeviceMessage deleted = await(client.deleteTrustScore("d0"));
        // StubServer sets no score on a delete reply, so only the action and device id are
        // checked.
        assertEquals(GrpcEratosthenesAPI.Action.DELETETRUSTSCORE, deleted.getAction());
        assertEquals("d0", deleted.getDeviceID());
    }

    @Test
    void requestsFromSeveralThreadsEachGetTheirOwnReply() throws Exception {
        GRPCClient client = connect(new StubServer());
        ExecutorService threads = Executors.newFixedThreadPool(8);
        List<Future<?>> done = new ArrayList<>();
        // With 8 threads doing 200 rounds each, 1600 policy and 1600 trust-score requests share
        // the client's streams. Both requests of a round are sent before either is awaited, so
        // replies from different threads interleave. Putting the thread's own name in both
        // requests shows whether each future got its own reply.
        for (int t = 0; t < 8; t++) {
            String name = "d" + t;
            done.add(threads.submit(() -> {
                for (int i = 0; i < 200; i++) {
                    CompletableFuture<GrpcEratosthenesAPI.PolicyMessage> policy = client.addPolicy(name);
                    CompletableFuture<GrpcEratosthenesAPI.DeviceMessage> trustScore = client.createTrustScore(name, i);
                    assertEquals(name, await(policy).getPolicyJSON());
                    assertEquals(name, await(trustScore).getDeviceID());
                }
                return null;
            }));
        }
        for (Future<?> thread : done) {
            // get rethrows a worker's assertion failure wrapped in ExecutionException, which fails
            // the test.
            thread.get();
        }
        threads.shutdown();
    }

    @Test
    void shutdownLeavesTheServerNoOpenStream() throws Exception {
        GRPCClient client = connect(new StubServer());
        await(client.addPolicy("{}"));
        await(client.readTrustScore("d0"));

        client.shutdown();
        server.shutdown();
        // A graceful shutdown finishes within two seconds only when no call is still open.
        // StubServer completes a stream once the client completes it, so this checks that
        // client.shutdown closed both streams.
        assertTrue(server.awaitTermination(2, TimeUnit.SECONDS));
    }

    @Test
    void pendingRequestsFailWhenTheServerGoesAway() throws Exception {
        GRPCClient client = connect(new GrpcEratosthenesEndpointsGrpc.GrpcEratosthenesEndpointsImplBase() {
            @Override
            public StreamObserver<GrpcEratosthenesAPI.PolicyMessage> policyServices(StreamObserver<GrpcEratosthenesAPI.PolicyMessage> responseObserver) {
                return unanswered();
            }

            @Override
            public StreamObserver<GrpcEratosthenesAPI.DeviceMessage> trustScoreServices(StreamObserver<GrpcEratosthenesAPI.DeviceMessage> responseObserver) {
                return unanswered();
            }
        });
        CompletableFuture<GrpcEratosthenesAPI.PolicyMessage> policy = client.addPolicy("{}");
        CompletableFuture<GrpcEratosthenesAPI.DeviceMessage> trustScore = client.createTrustScore("d0", 0.5f);

        // Neither request was answered. Cancelling the open streams must complete both futures
        // exceptionally: a future left pending would throw TimeoutException, which is not an
        // ExecutionException, so assertThrows would fail.
        server.shutdownNow();
        assertThrows(ExecutionException.class, () -> await(policy));
        assertThrows(ExecutionException.class, () -> await(trustScore));
    }

    /**
     * Ignores every message, error and completion, so the server never answers or closes its side
     * of the stream.
     */
    private static <T> StreamObserver<T> unanswered() {
        return new StreamObserver<T>() {
            @Override
            public void onNext(T value) {
            }

            @Override
            public void onError(Throwable t) {
            }

            @Override
            public void onCompleted() {
            }
        };
    }
}
