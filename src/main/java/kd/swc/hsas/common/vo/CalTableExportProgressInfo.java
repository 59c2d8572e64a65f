package kd.swc.hsas.common.vo;

import java.io.Serializable;

/**
 * 导出任务进度信息
 * Progress of one background export: total and completed counts, percent done and, once the
 * file is ready, its download url.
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
