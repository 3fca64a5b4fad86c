/*
 * Turns behaviour script text, a source file path or a class name into a Class. Script text gets
 * fixed imports put in front and is compiled as a script with a fixed base class. The compiled
 * class is then stored in a static map, keyed by an MD5 digest of the full text, so the same text
 * is reused without recompiling. Paths and class names go through the manager's class loader.
 */
package com.elvera.jira.groovy

import java.security.MessageDigest
import org.apache.log4j.Category
import org.codehaus.groovy.control.CompilerConfiguration

class GroovyScriptLoader
{
	// Keys come from getDigest. The shown code never removes entries.
	static Map<String, Class> classCache = [:]
	static Category log = Category.getInstance(GroovyScriptLoader.class)

	static Class getScriptFromString(BehaviourManager bh, String scriptText)
	{
		StringBuffer sb = new StringBuffer()
		String classPrefix = "import com.elvera.jira.groovy.user.FormField\nimport com.elvera.jira.groovy.Behaviour\n"
		// The imports are added before hashing, so the digest covers them too.
		String classText = sb.append(classPrefix).append(scriptText)
		String digest = getDigest(classText)
		Class bClass = null
		// compiled scripts are cached by the digest of their full text
		if (classCache.containsKey(digest))
		{
			bClass = classCache.get(digest)
		}
		else
		{
			CompilerConfiguration compiler = new CompilerConfiguration()
			compiler.setScriptBaseClass("com.elvera.jira.groovy.user.FieldBehaviours")
			// Parsing uses this class's own loader with a new empty Binding.
			GroovyShell shell = new GroovyShell(GroovyScriptLoader.class.classLoader, new Binding(), compiler)
			Script script = shell.parse(classText)
			bClass = script.class

			classCache.put(digest, bClass)
		}
		return bClass
	}

	static String getDigest(String classText)
	{
		MessageDigest md = MessageDigest.getInstance("MD5")
		// The digest bytes become the key string as hex, so equal text always gives an equal key
		// and different digests give different keys.
		md.digest(classText.getBytes()).encodeHex().toString()
	}

	static Class getScript(BehaviourManager bh, String cls)
	{
		Class clsClass = null
		GroovyClassLoader gcl = bh.getGroovyClassLoader()
		File clazzFile = new File(cls)
		// A path that exists is compiled from source; any other string is taken as a class name.
		if (clazzFile.exists())
		{
			clsClass = gcl.parseClass(clazzFile)
		}
		else
		{
			try
			{
				clsClass = gcl.loadClass(cls, false, true)
			}
			catch (ClassNotFoundException e)
			{
				String s = "Class or file does not exist at this location"
				log.error(s)
				// A missing class is logged and rethrown as a plain Exception.
				throw new Exception(s)
			}
		}
		return clsClass
	}
}
