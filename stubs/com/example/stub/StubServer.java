/*
 * Stand-in for the policy and trust-score server, which can't be had here: used by the tests and
 * for running the example by hand. It keeps policies and trust scores in memory and answers every
 * message on a stream once, in the order received, with the request's action.
 */
package com.example.stub;

import grpcEratosthenesAPI.GrpcEratosthenesAPI;
import grpcEratosthenesAPI.GrpcEratosthenesEndpointsGrpc;

import io.grpc.Server;
import io.grpc.ServerBuilder;
import io.grpc.stub.StreamObserver;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class StubServer extends GrpcEratosthenesEndpointsGrpc.GrpcEratosthenesEndpointsImplBase {
    private final Map<String, String> policies = new ConcurrentHashMap<>();
    private final AtomicLong lastPolicyId = new AtomicLong();
    private final Map<String, Float> trustScores = new ConcurrentHashMap<>();

    @Override
    public StreamObserver<GrpcEratosthenesAPI.PolicyMessage> policyServices(StreamObserver<GrpcEratosthenesAPI.PolicyMessage> responseObserver) {
        return new StreamObserver<GrpcEratosthenesAPI.PolicyMessage>() {
            @Override
            public void onNext(GrpcEratosthenesAPI.PolicyMessage request) {
                GrpcEratosthenesAPI.PolicyMessage.Builder reply = GrpcEratosthenesAPI.PolicyMessage.newBuilder()
                        .setAction(request.getAction())
                        .setClientID(request.getClientID());
                switch (request.getAction()) {
                    case ADDPOLICY:
                        String id = String.valueOf(lastPolicyId.incrementAndGet());
                        policies.put(id, request.getPolicyJSON());
                        reply.setId(id).setPolicyJSON(request.getPolicyJSON());
                        break;
                    case QUERYPOLICY:
                        reply.setId(request.getId())
                                .setPolicyJSON(policies.getOrDefault(request.getId(), ""))
                                .setAccessRightsJSON(request.getAccessRightsJSON());
                        break;
                    default:
                        break;
                }
                responseObserver.onNext(reply.build());
            }

            @Override
            public void onError(Throwable t) {
            }

            @Override
            public void onCompleted() {
                responseObserver.onCompleted();
            }
        };
    }

    @Override
    public StreamObserver<GrpcEratosthenesAPI.DeviceMessage> trustScoreServices(StreamObserver<GrpcEratosthenesAPI.DeviceMessage> responseObserver) {
        return new StreamObserver<GrpcEratosthenesAPI.DeviceMessage>() {
            @Override
            public void onNext(GrpcEratosthenesAPI.DeviceMessage request) {
                GrpcEratosthenesAPI.DeviceMessage.Builder reply = GrpcEratosthenesAPI.DeviceMessage.newBuilder()
                        .setAction(request.getAction())
                        .setClientID(request.getClientID())
                        .setDeviceID(request.getDeviceID());
                switch (request.getAction()) {
                    case CREATETRUSTSCORE:
                    case UPDATETRUSTSCORE:
                        trustScores.put(request.getDeviceID(), request.getScore());
                        reply.setScore(request.getScore());
                        break;
                    case READTRUSTSCORE:
                        reply.setScore(trustScores.getOrDefault(request.getDeviceID(), 0f));
                        break;
                    case DELETETRUSTSCORE:
                        trustScores.remove(request.getDeviceID());
                        break;
                    default:
                        break;
                }
                responseObserver.onNext(reply.build());
            }

            @Override
            public void onError(Throwable t) {
            }

            @Override
            public void onCompleted() {
                responseObserver.onCompleted();
            }
        };
    }

    /**
     * Usage: StubServer port [certChain.pem privateKey.pem]; with the two PEM files it serves TLS.
     */
    public static void main(String[] args) throws Exception {
        ServerBuilder<?> builder = ServerBuilder.forPort(Integer.parseInt(args[0]))
                .addService(new StubServer())
                // GRPCClient pings every 60 seconds, with or without an open call
                .permitKeepAliveTime(60, TimeUnit.SECONDS)
                .permitKeepAliveWithoutCalls(true);
        if (args.length > 2) {
            builder.useTransportSecurity(new File(args[1]), new File(args[2]));
        }
        Server server = builder.build().start();
        System.out.println("Stub server listening on port " + server.getPort());
        server.awaitTermination();
    }
}
