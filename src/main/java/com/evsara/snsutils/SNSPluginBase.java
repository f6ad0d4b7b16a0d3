package com.evsara.snsutils;

// Base of the plugin helpers that SNSConfigManager.callPluginMethod reaches by name
// (com.evsara.snsutils.<Name>.getHelper())
public class SNSPluginBase
{
}
