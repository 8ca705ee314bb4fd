/*
 * Sample server that subscribes to one fixed destination and answers every handled message by
 * publishing a fixed text reply to a second fixed destination. main registers the subscriber, then
 * blocks on standard input. handle logs the incoming content and calls sendMsg. sendMsg builds a
 * system header from the three constants and an empty AppHeader, then publishes.
 */
package cn.renberia.rmb.samples;

import cn.renberia.rmb.api.RMB;
import cn.renberia.rmb.api.SimpleSubscriber;
import cn.renberia.rmb.api.Util;
import cn.renberia.rmb.destination.Destination;
import cn.renberia.rmb.exception.RMBIllegalAccessException;
import cn.renberia.rmb.exception.RMBValidationException;
import cn.renberia.rmb.message.AppHeader;
import cn.renberia.rmb.message.Message;
import cn.renberia.rmb.message.SysHeader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class Server extends SimpleSubscriber {

    private final static Logger logger = Logger.getLogger(Server.class);

    static final String sysTransId = "2014081200100019999999999999990000";
    static final String consumerTransId = "2014081200100019999";//客户端的流水号
    static final String sourceSysId = "1000";
    
    public static void main(String[] args) throws IOException {
        try {

            Destination destination = Util.createDestination("10011001", "088", "00");
            SimpleSubscriber subscriber = new Server();
            List<Destination> desList = new ArrayList<Destination>();
            desList.add(destination);
            subscriber.setDestinations(desList);

            RMB.registerSubscriber(subscriber);

            // Blocks after registration until one byte of input or end of stream arrives, then
            // main returns.
            System.in.read();
        } catch (RMBValidationException e) {
            e.printStackTrace();
        } catch (RMBIllegalAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void handle(Message msg) {
        logger.info("!!!!!server reveived:" + msg.getContent());
        sendMsg();
    }

    private static void sendMsg() {
        try {
            // The same three constant ids are used for every reply, so all responses carry
            // identical header values.
            SysHeader msgHeader = Util.createSysHeader(sysTransId, consumerTransId, sourceSysId);

            Destination destination = Util.createDestination("10010001", "077", "00");
            AppHeader appHeader = new AppHeader();

            Message textMessage = Util.createMessage(msgHeader, appHeader, destination, "response from server.");
            RMB.publish(textMessage);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
