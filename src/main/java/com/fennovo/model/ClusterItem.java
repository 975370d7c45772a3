/*
 * Holds one clustered point's ids, coordinates and resource name.
 */
package com.fennovo.model;

public class ClusterItem
{
        public int id;
        public int remoteId;
        
        public double latitude;
        public double longitude;
        
        public String resource;
}
