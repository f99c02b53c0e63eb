package app.channel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleChannel implements Channel {
      public List<Listener> listeners;
      public SimpleChannel(){
            // Copy-on-write list: send iterates a snapshot, so a listener added during dispatch
            // first hears the next message.
            listeners = new CopyOnWriteArrayList<Listener>();
      }

      @Override
      public void addListener(Listener listener){
            listeners.add(listener);
      }

      @Override
      public void send(String message){
            if (listeners.isEmpty()){
                  return;
            }
            for (Listener listener :listeners){
                listener.onMessage(message);
            }
      }
}
