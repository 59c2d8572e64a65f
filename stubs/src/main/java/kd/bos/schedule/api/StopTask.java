// Stand-in for the host platform's scheduler contract for tasks that can be stopped.
package kd.bos.schedule.api;

import kd.bos.exception.KDException;

public interface StopTask {

    void stop() throws KDException;
}
