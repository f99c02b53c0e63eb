package app.channel;

import static org.junit.Assert.*;

import java.util.*;

import org.junit.Test;

public class ChannelTest {

    @Test
    public void registryKeepsTheFirstChannelAndFansOutToEveryListener() {
        ChannelRegistry registry = new ChannelRegistry();
        Channel created = registry.getChannel("pay");
        assertSame(created, registry.getChannel("pay"));
        registry.registerChannel("pay", new SimpleChannel());
        assertSame(created, registry.getChannel("pay"));

        registry.registerChannel("login", null);
        Channel login = new SimpleChannel();
        registry.registerChannel("login", login);
        assertSame(login, registry.getChannel("login"));

        List<String> heard = new ArrayList<>();
        login.addListener(message -> heard.add("a:" + message));
        login.addListener(message -> heard.add("b:" + message));
        login.fx("ok");
        assertEquals(List.of("a:ok", "b:ok"), heard);
    }
}
