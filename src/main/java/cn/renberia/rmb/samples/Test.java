/*
 * Scratch checks run from main. testGenerateDestination splits a slash-separated topic and picks
 * the destination class by its first segment. testAppHeader round-trips a mock header through
 * Jackson JSON. testLinkedlist prints a LinkedList drained with push and poll.
 */
package cn.renberia.rmb.samples;

import cn.renberia.rmb.destination.EventDestination;
import cn.renberia.rmb.destination.ServiceDestination;
import cn.renberia.rmb.message.Ret;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class Test {
    
    public static void main(String[] args) throws IOException {
        testLinkedlist();
    }


    private static void testGenerateDestination(){
        String topicName = "s/2020/001/10";
        String[] array = topicName.split("/");
        // A first segment of "s" builds a service destination and "e" builds an event destination,
        // each from the next three segments. For "s/2020/001/10" this is
        // ServiceDestination("2020", "001", "10"), and any other prefix builds nothing.
        if(array[0].equals("s")){
            new ServiceDestination(array[1], array[2],array[3]);
        }else if(array[0].equals("e")){
            new EventDestination(array[1], array[2],array[3]);
        }
        
        for(String s:array){
            System.out.println(s);
        }
    }
    
    private static void testAppHeader() throws Exception {

        ObjectMapper objectMapper = new ObjectMapper();
        
        MockAppHeader appHeader = (MockAppHeader)MockAppHeaderUtil.createAppHeader();
        String json = objectMapper.writeValueAsString(appHeader);
        System.out.println(json);
        
        MockAppHeader reverseMockAppHeader = null;
        // The printed Ret entries come from this deserialized copy, which shows whether the list
        // survived the JSON round trip.
        reverseMockAppHeader = objectMapper.readValue(json,MockAppHeader.class);

        List<Ret> responseCodeList = reverseMockAppHeader.getRetList();
        for(Ret code:responseCodeList) {
            System.out.println("code:"+code.getCode()+",msg:"+code.getMsg());
        }
        
    }
    
    private static void testLinkedlist() {
        LinkedList<String> storage = new LinkedList<String>();
        // push inserts at the head and poll removes from the head, so the output is s3, s2, s1.
        storage.push("s1");
        storage.push("s2");
        storage.push("s3");
        
        // The size is captured once because poll shrinks the list. With storage.size() in the
        // condition, the loop would stop after two items: at i=2 the size is 1.
        int loop = storage.size();
        for(int i = 0; i< loop; i++) {
            System.out.println(storage.poll());
        }
        
    }
}
