/*
 * Holds the filter choices for comparing application resources, plus running tallies of new,
 * changed and missing items. The four show flags are fixed at construction. The search flag and
 * keyword can be set later, and the counters only grow through the synchronized inc methods.
 */
package kd.bos.open.v3.form.restapi.diffcompare;

/**
 * 应用资源比较筛选条件
 *
 */
public class ViewCondition {
    //新增统计
    private int newCount = 0;
    //修改统计
    private int updateCount = 0;
    //缺少的统计
    private int deleteCount = 0;
    //相同的是否显示
    private boolean showSame;
    //修改过的是否显示
    private boolean showUpdate;
    //某一方不存在的是否显示
    private boolean showDelete;
    //比较方不存在的是否显示
    private boolean showAppend;

    //是否搜索
    private boolean search = false;
    //搜索关键字
    private String keyWord = "";

    /**
     * The parameter order is same, update, delete, append. Swapping two booleans still compiles,
     * so callers must match this order exactly.
     */
    public ViewCondition(boolean showSame, boolean showUpdate, boolean showDelete, boolean showAppend) {
        this.showAppend = showAppend;
        this.showDelete = showDelete;
        this.showUpdate = showUpdate;
        this.showSame = showSame;
    }

    /**
     * Adds m rather than one, so a caller can report a whole batch at once. The method is
     * synchronized so concurrent increments are not lost, but the plain getters read without the
     * lock.
     */
    public synchronized void incNewCount(int m) {
        newCount += m;
    }

    public synchronized void incUpdateCount(int m) {
        updateCount += m;
    }

    public synchronized void incDeleteCount(int m) {
        deleteCount += m;
    }

    public String getKeyWord() {
        return keyWord;
    }

    public void setKeyWord(String keyWord) {
        this.keyWord = keyWord;
    }

    public boolean isSearch() {
        return search;
    }

    public void setSearch(boolean search) {
        this.search = search;
    }

    public boolean showSame() {
        return showSame;
    }

    public boolean showUpdate() {
        return showUpdate;
    }

    public boolean showDelete() {
        return showDelete;
    }

    public boolean showAppend() {
        return showAppend;
    }

    public int getNewCount() {
        return newCount;
    }

    public int getUpdateCount() {
        return updateCount;
    }

    public int getDeleteCount() {
        return deleteCount;
    }
}
