/*
 * Exposes two read-only plain-text endpoints under /system that render statistics as text tables.
 * Each endpoint builds a header row from the declared field names of a statistics class, with
 * "num" stripped. It then adds one comma-separated row per statistics object, taken from its
 * toString, and hands the list to ConsolePrinter for layout. Session rows come from
 * LongPollSessionsManager and are sorted by session id with StatsSorter. Token statistics form a
 * single row from the TokenStatistics singleton.
 */
package com.jaltatia.event.rest;

import com.jaltatia.collaboration.util.logger.Logger;
import com.jaltatia.commons.lang.ConsolePrinter;
import com.jaltatia.event.delivery.LoggerWrapper;
import com.jaltatia.event.delivery.SessionStatistics;
import com.jaltatia.event.delivery.TokenStatistics;
import com.jaltatia.event.http.LongPollSessionsManager;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/system")
public class SystemRestService
{

    private static final LoggerWrapper LOG = new LoggerWrapper(
            Logger.getLogger(SystemRestService.class));

    /**
     * This method returns stats of sessions currently open by this Event Delivery server instance.
     *
     * @return {@link Response}
     */
    @GET
    @Path("/event-delivery-stats")
    @Produces("text/plain")
    public Response notificationStats ()
    {
        LOG.fine("notificationStats()");

        StringBuilder tableHeader = new StringBuilder();
        List<String> tableData = new ArrayList<String>();

        // The list returned here is sorted in place further down.
        List<SessionStatistics> stats = LongPollSessionsManager.getInstance().getStats();

        // With no sessions there is nothing to sort or tabulate, so a fixed message is returned
        // with status 200.
        if (stats.isEmpty())
        {
            return Response.ok("No stats available", MediaType.TEXT_PLAIN_TYPE).build();
        }

        // create table header
        for (Field header : SessionStatistics.class.getDeclaredFields())
        {

            // Header columns come from reflection, so they line up with the data only while the
            // field order matches the value order written by SessionStatistics.toString. replace
            // removes every "num", so a field numFoo becomes Foo.
            tableHeader.append(header.getName().replace("num", "") + ",");
        }
        // Drops the trailing comma left by the loop.
        tableHeader.deleteCharAt(tableHeader.length() - 1);

        // add table header
        tableData.add(tableHeader.toString());

        // sort by session id
        Collections.sort(stats, new StatsSorter());

        // add table data
        for (SessionStatistics stat : stats)
        {
            tableData.add(stat.toString());
        }

        return Response.ok(ConsolePrinter.getTableAsStringFromCommaSeparatedData(tableData),
                MediaType.TEXT_PLAIN_TYPE).build();
    }

    /**
     * This method returns token Statistics
     *
     * @return {@link Response}
     */
    @GET
    @Path("/event-delivery-token-stats")
    @Produces("text/plain")
    public Response tokenStats ()
    {
        LOG.fine("tokenStats()");

        StringBuilder tableHeader = new StringBuilder();
        List<String> tableData = new ArrayList<String>();

        // create table header
        for (Field header : TokenStatistics.class.getDeclaredFields())
        {
            // skip the INSTANCE field in the table output
            if (!"INSTANCE".equals(header.getName()))
            {
                tableHeader.append(header.getName().replace("num", "") + ",");
            }
        }
        tableHeader.deleteCharAt(tableHeader.length() - 1);

        // add table header
        tableData.add(tableHeader.toString());

        // The singleton always gives exactly one data row, so this endpoint has no empty-table
        // case.
        tableData.add(TokenStatistics.getInstance().toString());

        return Response.ok(ConsolePrinter.getTableAsStringFromCommaSeparatedData(tableData),
                MediaType.TEXT_PLAIN_TYPE).build();
    }

    private static class StatsSorter implements Comparator<SessionStatistics>, Serializable
    {
        private static final long serialVersionUID = 1L;

        @Override
        public int compare (SessionStatistics o1, SessionStatistics o2)
        {
            // Orders sessions by the natural ordering of each session key's id.
            return o1.getSessionKey().getId().compareTo(o2.getSessionKey().getId());
        }
    }
}
