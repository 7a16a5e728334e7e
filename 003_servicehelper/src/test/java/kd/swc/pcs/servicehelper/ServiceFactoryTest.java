/*
 * Checks that ServiceFactory resolves IPcsCostWriteService, both by interface class and by simple
 * name, to the same PcsCostWriteService instance. It also checks that an unknown name throws a
 * RuntimeException whose message is that name followed by a fixed not-found text.
 */
package kd.swc.pcs.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.swc.pcs.mservice.IPcsCostWriteService;
import kd.swc.pcs.mservice.PcsCostWriteService;

class ServiceFactoryTest {

    @Test
    void looksUpRegisteredServiceByClassAndNameAndRefusesUnknownName() {
        IPcsCostWriteService byClass = ServiceFactory.getService(IPcsCostWriteService.class);
        assertTrue(byClass instanceof PcsCostWriteService);
        assertSame(byClass, ServiceFactory.getService("IPcsCostWriteService"));
        RuntimeException e = assertThrows(RuntimeException.class, () -> ServiceFactory.getService("INoSuchService"));
        assertEquals("INoSuchService对应的服务实现未找到", e.getMessage());
    }
}
