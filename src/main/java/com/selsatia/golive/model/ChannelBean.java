package com.selsatia.golive.model;

import java.io.Serializable;

/**
 * This is smallest representation of {@link Channel} usually used to pass data between Activities
 */
public class ChannelBean implements Serializable
{
    /**
     * Only the id travels; everything else is rebuilt elsewhere.
     */
    private int id;

    public ChannelBean()
    {
    }

    public ChannelBean(final Channel channel)
    {
        this.id = channel.getId();
    }

    /**
     * The result has only the id set and an empty program list, yet equals the original channel
     * because equality is by id.
     */
    public Channel generateChannel()
    {
        final Channel channel = new Channel();
        channel.setId(id);
        return channel;
    }
}
