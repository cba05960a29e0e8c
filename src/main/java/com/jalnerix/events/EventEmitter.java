/*
 * Keeps a list of Predicate callbacks for each label in one shared map: on adds to it,
 * removeListener removes from it, and emit calls every callback for a label in the order they were
 * added.
 */
package com.jalnerix.events;

import com.evvivex.logger.Ulog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * <p>
 * Description： 事件通知<br>
 * </p>
 */
public class EventEmitter {
    private Map<String, List<Predicate<String[]>>> listeners = new HashMap<>();
    public EventEmitter on(String lable, Predicate<String[]> callback) {
        if(listeners.get(lable)==null){
            listeners.put(lable,new ArrayList<>());
        }
        // Duplicates are kept, so a callback added twice runs twice per emit.
        listeners.get(lable).add(callback);
        return this;
    }
    public EventEmitter removeListener(String lable, Predicate<String[]> callback) {
        if(listeners.get(lable)==null){
           return this;
        }
        // List.remove drops only the first equal entry, and the label keeps its list even when
        // that list becomes empty.
        listeners.get(lable).remove(callback);
        return this;
    }
    public boolean emit(String lable, String... args) {
        if(listeners.get(lable)==null){
            return  false;
        }
        // Predicate results are ignored, so true only means the label was registered at some
        // point, even if no callbacks remain.
        listeners.get(lable).forEach(e -> e.test(args));
        return true;
    }

    public static void main(String[] args) {
        EventEmitter event = new EventEmitter();
        event.on("sueccss",(params)->{
            Ulog.debug("进来了");
            for (int i = 0; i < params.length; i++) {
              System.out.print( params[i]+", ");

            }
            return false;
        });

        event.emit("sueccss","测试","事件");
    }
}
