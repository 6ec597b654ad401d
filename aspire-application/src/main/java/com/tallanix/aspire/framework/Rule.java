/*
 * Base for digester actions that SimpleDigester fires, passing itself as context.
 */
package com.tallanix.aspire.framework;

abstract class Rule
{
    abstract void fire(SimpleDigester context) throws Exception;
}
