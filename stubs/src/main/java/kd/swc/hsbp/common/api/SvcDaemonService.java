// Stand-in for the salary base library's service-daemon contract: the id of this service instance and daemon registration.
package kd.swc.hsbp.common.api;

public interface SvcDaemonService {

    long flag();

    void registerDaemonObject(String entity, String instField, String clearOperate);
}
