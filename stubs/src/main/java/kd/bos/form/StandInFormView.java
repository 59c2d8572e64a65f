// Stand-in for a live form view: a page id and its page cache, for helpers that write progress or data into the page.
package kd.bos.form;

public class StandInFormView implements IFormView {

    private final String pageId;
    private final IPageCache pageCache = new PageCache();

    public StandInFormView(String pageId) {
        this.pageId = pageId;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public String getPageId() {
        return pageId;
    }
}
