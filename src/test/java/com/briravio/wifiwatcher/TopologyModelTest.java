/*
 * The topology's model: the gateway is taken out of the peripheral nodes and found on its own.
 */
package com.briravio.wifiwatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class TopologyModelTest {
    @Test
    public void gatewayIsTakenOutAndFound() {
        DeviceInfo router = device("10.0.0.1", "路由器");
        DeviceInfo phone = device("10.0.0.7", "手机/平板");
        List<DeviceInfo> devices = Arrays.asList(phone, null, router);

        List<TopologyModel.Item> items = TopologyModel.build(devices, "10.0.0.1");
        assertEquals(1, items.size());
        assertEquals("10.0.0.7", items.get(0).subtitle);
        assertSame(phone, items.get(0).devices.get(0));
        assertSame(router, TopologyModel.findGateway(Arrays.asList(phone, router), "10.0.0.1"));
        assertNull(TopologyModel.findGateway(devices, ""));
        assertEquals(2, TopologyModel.build(devices, null).size());
    }

    private static DeviceInfo device(String ip, String type) {
        return new DeviceInfo(ip, "未知", type + " " + ip, "", "", "", type, null, 50, "", 1L);
    }
}
