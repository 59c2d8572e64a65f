package kd.swc.hsas.common.vo;

import java.io.Serializable;

/**
 * Progress of a background export as the task centre shows it: total rows, percent done, rows done
 * and, at the end, the download url.
 */
public class CalTableExportProgressInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private long total;
    private double progress;
    private int complete;
    private String url;

    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public double getProgress() {
        return progress;
    }

    public void setProgress(double progress) {
        this.progress = progress;
    }

    public int getComplete() {
        return complete;
    }

    public void setComplete(int complete) {
        this.complete = complete;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
