/*
 * Sample subscriber that registers itself for one destination built from the three constants and
 * logs what it receives. main builds the destination, puts it in a one-element list set on a new
 * instance, and then registers that instance with RMB. handle logs the sender's name only for
 * service-type destinations and logs the content of every message.
 */
package cn.renberia.rmb.samples;

import cn.renberia.rmb.api.RMB;
import cn.renberia.rmb.api.SimpleSubscriber;
import cn.renberia.rmb.api.Util;
import cn.renberia.rmb.destination.Destination;
import cn.renberia.rmb.message.Message;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class PubSimpleSubModeSubscriber extends SimpleSubscriber {

    private final static Logger logger = Logger.getLogger(PubSimpleSubModeSubscriber.class);

    static final String targetDCN = "999";
    static final String serviceId = "11223344";
    static final String scenario = "00";

    public static void main(String[] args) {
        try {
            Destination destination = Util.createDestination(serviceId, targetDCN, scenario);
            SimpleSubscriber simpleSubscriber = new PubSimpleSubModeSubscriber();
            List<Destination> desList = new ArrayList<Destination>();
            desList.add(destination);
            // The destination list is set before registering, so the subscriber already carries it
            // when handed to RMB.
            simpleSubscriber.setDestinations(desList);
            RMB.registerSubscriber(simpleSubscriber);
        } catch (Exception e) {
            // Failures from building the destination or registering are only printed, and main
            // then returns.
            e.printStackTrace();
        }
    }

    @Override
    public void handle(Message msg) {
        Destination destination = msg.getDestination();
        // "s" marks a service destination
        if(destination.getType().equals("s")) {
            logger.info("message from:" + destination.getName());
        }
        logger.info("handle msg:" + msg.getContent());
    }
}
