/*
 * Keeps one Channel per name in a map and hands out a SimpleChannel for a name that has none yet.
 * getChannel and registerChannel both lock the registry, so a check and the put that follows it
 * cannot interleave with another call to either.
 */
package app.channel;

import java.util.HashMap;
import java.util.Map;

public class ChannelRegistry {

    public volatile Map<String, Channel> channels;

    public ChannelRegistry() {
            channels = new HashMap<String, Channel>();
        }

        /**
         * A key present with a null value counts as missing and gets a fresh SimpleChannel, which
         * then stays mapped for later lookups.
         */
        public synchronized Channel getChannel(String eventName) {
            if (channels.containsKey(eventName) && channels.get(eventName) != null)
                return channels.get(eventName);
            // no channel registered yet: create one and register it under this name
            SimpleChannel channel = new SimpleChannel();
            channels.put(eventName, channel);
            return channel;
        }
    
        public synchronized void registerChannel(String channelName, Channel channel) {
            // First registration wins: a name already holding a non-null channel is left alone.
            // For example, getChannel("x") followed by registerChannel("x", custom) keeps the
            // SimpleChannel and drops custom.
            if (channels.containsKey(channelName) && channels.get(channelName) != null)
                return;
            channels.put(channelName, channel);
        }
}
