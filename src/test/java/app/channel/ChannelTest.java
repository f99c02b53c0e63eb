/*
 * Checks ChannelRegistry: the first channel under a name wins, registering null doesn't claim a
 * name, a channel delivers to its listeners in the order they were added, and two threads asking
 * at once for a new name get the same channel.
 */
package app.channel;

import static org.junit.Assert.*;

import java.util.*;

import org.junit.Test;

public class ChannelTest {

    @Test
    public void registryKeepsTheFirstChannelAndFansOutToEveryListener() throws Exception {
        ChannelRegistry registry = new ChannelRegistry();
        Channel created = registry.getChannel("pay");
        assertSame(created, registry.getChannel("pay"));
        registry.registerChannel("pay", new SimpleChannel());
        assertSame(created, registry.getChannel("pay"));

        // Registering null leaves the name free, so the next real channel is stored.
        registry.registerChannel("login", null);
        Channel login = new SimpleChannel();
        registry.registerChannel("login", login);
        assertSame(login, registry.getChannel("login"));

        List<String> heard = new ArrayList<>();
        login.addListener(message -> heard.add("a:" + message));
        login.addListener(message -> heard.add("b:" + message));
        login.send("ok");
        assertEquals(List.of("a:ok", "b:ok"), heard);

        Channel[] other = new Channel[1];
        Thread thread = new Thread(() -> other[0] = registry.getChannel("race"));
        // The first put into this map starts the second thread and waits up to 500 ms, so both
        // threads are inside getChannel for race before either one stores.
        registry.channels = new HashMap<>() {
            public Channel put(String name, Channel channel) {
                if (thread.getState() == Thread.State.NEW) {
                    thread.start();
                    try { thread.join(500); } catch (InterruptedException e) { }
                }
                return super.put(name, channel);
            }
        };
        Channel mine = registry.getChannel("race");
        thread.join();
        assertSame(mine, other[0]);
    }
}
