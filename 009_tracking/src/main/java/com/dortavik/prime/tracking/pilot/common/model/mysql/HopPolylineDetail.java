/*
 * Stores a route polyline between two nodes as one row of hop_polyline_detail, along with the
 * start and end coordinates and a key string built from both nodes' types and ids. The node
 * setters write the start or end type and id fields inherited from NodeHop, then rebuild the key
 * from the current values of all four fields. As a result, the key always reflects whichever node
 * was set last. The main constructor fills both nodes, both coordinates, the overview polyline
 * from a PolylineInfoDto and a creation time. onUpdate moves that time forward whenever JPA
 * updates the row.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.maps.common.model.replicagoogle.LatLng;
import com.dortavik.prime.tracking.pilot.common.dto.PolylineInfoDto;
import com.dortavik.prime.tracking.pilot.common.interfaces.IPrimeNode;

import java.beans.ConstructorProperties;
import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.PreUpdate;
import javax.persistence.Table;

import org.joda.time.DateTime;

@Entity
@Table(name = "hop_polyline_detail")
public class HopPolylineDetail extends NodeHop implements Serializable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Only the node setters and updateStartEndNodeHash keep this in step with the node fields. The
     * explicit-argument constructor and setStartEndNodeHash store it as given.
     */
    @Column(name = "start_end_node_hash")
    private String startEndNodeHash;

    @Column(name = "start_latitude")
    private Double startLatitude;
    @Column(name = "start_longitude")
    private Double startLongitude;

    @Column(name = "end_latitude")
    private Double endLatitude;
    @Column(name = "end_longitude")
    private Double endLongitude;

    /**
     * The large length leaves room for long encoded overview polylines.
     */
    @Column(name = "polyline", length = 1000000)
    private String polyline;

    @Column(name = "last_updated_timestamp")
    private DateTime lastUpdatedTimestamp;

    /**
     * JPA calls this only before an update, not on insert. For that reason the main constructor
     * sets the timestamp itself.
     */
    @PreUpdate
    protected void onUpdate() {
        lastUpdatedTimestamp = DateTime.now();
    }

    /**
     * The start node is set before the end node, so the key is built twice. Only the second build
     * sees both nodes. A null dto, node or LatLng throws NullPointerException before the row is
     * complete.
     */
    public HopPolylineDetail(PolylineInfoDto polylineInfoDto, IPrimeNode startNode, IPrimeNode endNode,
            LatLng startLatLng, LatLng endLatLng) {
        setStartNode(startNode);
        setEndNode(endNode);
        setLastUpdatedTimestamp(DateTime.now());
        setPolyline(polylineInfoDto.getOverviewPolyline());
        setStartLatLng(startLatLng);
        setEndLatLng(endLatLng);
    }

    public void setStartNode(IPrimeNode node) {
        setStartNode(node.getNodeType(), node.getNodeId());
    }

    public void setStartNode(NodeType startNodeType, Long startNodeId) {
        setStartNodeType(startNodeType);
        setStartNodeId(startNodeId);
        updateStartEndNodeHash();
    }

    public void setEndNode(IPrimeNode node) {
        setEndNode(node.getNodeType(), node.getNodeId());
    }

    /**
     * Same flow as setStartNode: write the inherited end type and id, then rebuild the key with
     * the current start values. If no start node was set yet, the key is built with null start
     * fields.
     */
    public void setEndNode(NodeType EndNodeType, Long EndNodeId) {
        setEndNodeType(EndNodeType);
        setEndNodeId(EndNodeId);
        updateStartEndNodeHash();
    }

    /**
     * Call this after changing any of the four inherited node fields directly, otherwise the
     * stored key goes stale.
     */
    public void updateStartEndNodeHash() {
        startEndNodeHash = getStartEndNodeHash(startNodeType, startNodeId, endNodeType, endNodeId);
    }

    /**
     * Splits the LatLng into two separate columns. The end coordinates are handled the same way.
     */
    public void setStartLatLng(LatLng startLatLng) {
        this.setStartLatitude(startLatLng.lat);
        this.setStartLongitude(startLatLng.lng);
    }

    public void setEndLatLng(LatLng endLatLng) {
        this.setEndLatitude(endLatLng.lat);
        this.setEndLongitude(endLatLng.lng);
    }

    public Long getId() {
        return id;
    }

    public String getStartEndNodeHash() {
        return startEndNodeHash;
    }

    public Double getStartLatitude() {
        return startLatitude;
    }

    public Double getStartLongitude() {
        return startLongitude;
    }

    public Double getEndLatitude() {
        return endLatitude;
    }

    public Double getEndLongitude() {
        return endLongitude;
    }

    public String getPolyline() {
        return polyline;
    }

    public DateTime getLastUpdatedTimestamp() {
        return lastUpdatedTimestamp;
    }

    public void setId(final Long id) {
        this.id = id;
    }

    public void setStartEndNodeHash(final String startEndNodeHash) {
        this.startEndNodeHash = startEndNodeHash;
    }

    public void setStartLatitude(final Double startLatitude) {
        this.startLatitude = startLatitude;
    }

    public void setStartLongitude(final Double startLongitude) {
        this.startLongitude = startLongitude;
    }

    public void setEndLatitude(final Double endLatitude) {
        this.endLatitude = endLatitude;
    }

    public void setEndLongitude(final Double endLongitude) {
        this.endLongitude = endLongitude;
    }

    public void setPolyline(final String polyline) {
        this.polyline = polyline;
    }

    public void setLastUpdatedTimestamp(final DateTime lastUpdatedTimestamp) {
        this.lastUpdatedTimestamp = lastUpdatedTimestamp;
    }

    /**
     * JPA needs this to create instances when loading rows. It leaves every field null.
     */
    public HopPolylineDetail() {}

    @ConstructorProperties({"id", "startEndNodeHash", "startLatitude", "startLongitude", "endLatitude", "endLongitude",
            "polyline", "lastUpdatedTimestamp"})
    public HopPolylineDetail(final Long id, final String startEndNodeHash, final Double startLatitude,
            final Double startLongitude, final Double endLatitude, final Double endLongitude, final String polyline,
            final DateTime lastUpdatedTimestamp) {
        this.id = id;
        this.startEndNodeHash = startEndNodeHash;
        this.startLatitude = startLatitude;
        this.startLongitude = startLongitude;
        this.endLatitude = endLatitude;
        this.endLongitude = endLongitude;
        this.polyline = polyline;
        this.lastUpdatedTimestamp = lastUpdatedTimestamp;
    }
}
