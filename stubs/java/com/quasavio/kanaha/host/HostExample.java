/*
 * Stand-in: the host's part, which the product's server does. A short example that services a
 * PackageBuilder with the data center model stand-in and calls one PkgBuilder operation:
 *   HostExample <dcm.properties> <operation> <argument>...
 * An argument is turned into the operation's parameter type: a number; "-" for null; for byte[]
 * the bytes of the named file; for Cluster or Application the one with that id; for Properties
 * those loaded from the named file. The result is printed, bytes as text.
 */
package com.quasavio.kanaha.host;

import com.quasavio.kanaha.datacentermodel.Application;
import com.quasavio.kanaha.datacentermodel.Cluster;
import com.quasavio.kanaha.datacentermodel.CommonUC;
import com.quasavio.kanaha.datacentermodel.PropertiesCommonUC;
import com.quasavio.kanaha.packager.PackageBuilder;
import com.quasavio.kanaha.packager.PkgBuilder;

import java.io.FileInputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import org.apache.avalon.framework.service.DefaultServiceManager;

public class HostExample
{
    public static void main(String[] args) throws Exception
    {
        CommonUC dcm = new PropertiesCommonUC(args[0]);
        DefaultServiceManager manager = new DefaultServiceManager();
        manager.put(CommonUC.class.getName(), dcm);
        PackageBuilder builder = new PackageBuilder();
        builder.service(manager);

        for (Method operation : PkgBuilder.class.getMethods())
        {
            Class[] types = operation.getParameterTypes();
            if (!operation.getName().equals(args[1]) || types.length != args.length - 2) continue;

            Object[] values = new Object[types.length];
            for (int i = 0; i < types.length; i++)
                values[i] = convert(dcm, types[i], args[i + 2]);
            Object result;
            try
            {
                result = operation.invoke(builder, values);
            }
            catch (InvocationTargetException ex)
            {
                throw ex.getCause() instanceof Exception ? (Exception) ex.getCause() : ex;
            }
            if (operation.getReturnType() != void.class) System.out.println(result instanceof byte[] ? new String((byte[]) result) : result);
            return;
        }
        throw new IllegalArgumentException("No operation " + args[1] + " with " + (args.length - 2) + " arguments");
    }

    private static Object convert(CommonUC dcm, Class type, String argument) throws Exception
    {
        if (argument.equals("-")) return null;
        if (type == int.class) return Integer.valueOf(argument);
        if (type == long.class) return Long.valueOf(argument);
        if (type == byte[].class) return Files.readAllBytes(Paths.get(argument));
        if (type == Cluster.class) return dcm.findCluster(Integer.parseInt(argument));
        if (type == Application.class) return dcm.findApplication(Integer.parseInt(argument));
        if (type == Properties.class)
        {
            Properties properties = new Properties();
            try (FileInputStream input = new FileInputStream(argument))
            {
                properties.load(input);
            }
            return properties;
        }
        return argument;
    }
}
