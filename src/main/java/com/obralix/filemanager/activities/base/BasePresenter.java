package com.obralix.filemanager.activities.base;

// Holds the view a presenter drives while it is attached
public class BasePresenter<V extends BaseView> {
    protected final String tag;
    private V view;

    public BasePresenter(String tag) {
        this.tag = tag;
    }

    public void attachView(V view) {
        this.view = view;
    }

    public void detachView() {
        view = null;
    }

    public V getView() {
        return view;
    }
}
