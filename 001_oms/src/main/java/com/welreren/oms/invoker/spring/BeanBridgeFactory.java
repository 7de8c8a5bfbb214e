/*
 * Exposes one bean from the JNDI-bound OMS application context as a bean of the context that
 * declares this factory. Spring calls setName, then afterPropertiesSet, which fetches the target
 * context through SpringContextLocator; getObject, getObjectType and isSingleton all delegate to
 * that context by the stored name.
 */
package com.welreren.oms.invoker.spring;

import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;

public class BeanBridgeFactory
       implements FactoryBean, InitializingBean
{
    //constructors /////////////////////////////////////////////////////////////////////////////////

    public BeanBridgeFactory()
    {

    }

    //public methods ///////////////////////////////////////////////////////////////////////////////

    public void afterPropertiesSet() throws Exception
    {
        this.m_TargetContext = SpringContextLocator.getContext();
    }

    public Object getObject() throws Exception
    {
        // Looked up on each call, so the scope follows the target bean; afterPropertiesSet must
        // have run first.
        return this.m_TargetContext.getBean(this.m_Name);
    }

    public Class getObjectType()
    {
        return this.m_TargetContext != null ? this.m_TargetContext.getType(this.m_Name) : null;
    }

    public boolean isSingleton()
    {
        return this.m_TargetContext.isSingleton(this.m_Name);
    }

    public void setName( String aName )
    {
        this.m_Name = aName;
    }

    //member //////////////////////////////////////////////////////////////////////////////////////

    private ApplicationContext m_TargetContext;
    private String m_Name;
}
