package com.welreren.oms.invoker.service.rest;

/**
 * Holds the content of an <eoms> reply, as read by EOMSWrapperConverter.
 */
public class EOMSWrapper
{
    private Object content;

    public Object getContent()
    {
        return content;
    }

    public void setContent(Object aContent)
    {
        content = aContent;
    }
}
