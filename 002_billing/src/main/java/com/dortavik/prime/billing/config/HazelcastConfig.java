/*
 * Builds the embedded Hazelcast member this service runs, from placeholder values: group name and
 * password, a port, and TCP/IP discovery with multicast turned off. It also names the distributed
 * structures other classes open, such as the vehicle-type maps CacheFactoryImpl fills. It sizes
 * two of them, a bounded set and an LRU-evicted map, and structures without a config here use
 * Hazelcast's defaults.
 */
package com.dortavik.prime.billing.config;

import com.hazelcast.config.Config;
import com.hazelcast.config.EvictionPolicy;
import com.hazelcast.config.GroupConfig;
import com.hazelcast.config.JoinConfig;
import com.hazelcast.config.MapConfig;
import com.hazelcast.config.MaxSizeConfig;
import com.hazelcast.config.MulticastConfig;
import com.hazelcast.config.NetworkConfig;
import com.hazelcast.config.SetConfig;
import com.hazelcast.config.TcpIpConfig;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class HazelcastConfig {

  public static final String REPLAY_TOPIC_SKIP_SET = "replayTopicSkipSet";
  public static final String LOG_KEY_TO_OFFSET = "keyToOffset";
  /**
   * Upper bound on entries in the replay skip set, applied in getSetConfig.
   */
  private static final int REPLAY_TOPIC_SKIP_SET_MAX_SIZE = 1000;
  /**
   * Per-member entry limit of the key-to-offset map before LRU eviction starts, applied in
   * getMaxSizeConfig.
   */
  private static final int LOG_KEY_TO_OFFSET_MAX_SIZE = 1000;
  public static final String STATE_MAP = "state";
  public static final String VEHICLETYPE_NAME_MAP ="vehicleTypeNameMap";
  public static final String VEHICLETYPE_CODE_MAP ="vehicleTypeCodeMap";

  @Value("${hazelcast.group.name}")
  private String groupName;

  @Value("${hazelcast.group.password}")
  private String groupPassword;

  @Value("${hazelcast.network.port}")
  private Integer networkPort;

  /**
   * When true and the configured port is taken, the member tries the ports that follow it.
   */
  @Value("${hazelcast.network.port.autoincrement}")
  private boolean networkPortAutoIncrement;

  @Value("${hazelcast.member.connection.timeout}")
  private Integer connectionTimeout;

  @Value("${hazelcast.ttl}")
  private Integer timeToLive;

  @Value("${hazelcast.backup.count}")
  private Integer backupCount;

  /**
   * Sole address in the TCP/IP member list, which every instance uses to find the cluster.
   */
  @Value("${hazelcast.prime-billing.instance1.url}")
  private String primeBillingInstance1;

  @Bean(name = "hazelcastInstance")
  public HazelcastInstance getHazelcastInstance() {
    // Starts a member inside this JVM at bean creation, so it joins or forms the cluster during
    // context startup.
    return Hazelcast.newHazelcastInstance(getConfig());
  }

  public Config getConfig() {
    Config config = new Config();
    config.setGroupConfig(getGroupConfig());
    config.setNetworkConfig(getNetworkConfig());
    // Turns off Hazelcast's own log output.
    config.setProperty("hazelcast.logging.type", "none");
    config.addSetConfig(getSetConfig());
    config.addMapConfig(getMapConfig());
    return config;
  }

  private GroupConfig getGroupConfig() {
    return new GroupConfig(groupName, groupPassword);
  }

  private NetworkConfig getNetworkConfig() {
    NetworkConfig networkConfig = new NetworkConfig();
    networkConfig.setPort(networkPort);
    networkConfig.setPortAutoIncrement(networkPortAutoIncrement);
    networkConfig.setJoin(getJoinConfig());

    return networkConfig;
  }

  private JoinConfig getJoinConfig() {
    MulticastConfig multicastConfig = new MulticastConfig();
    // Multicast is disabled, so members are found only through the TCP/IP list below.
    multicastConfig.setEnabled(false);
    List<String> members = new ArrayList<>();
    members.add(primeBillingInstance1);
    TcpIpConfig tcpIpConfig = new TcpIpConfig();
    tcpIpConfig.setEnabled(true);
    tcpIpConfig.setMembers(members);
    // Seconds to wait when connecting to a listed member before giving up on it.
    tcpIpConfig.setConnectionTimeoutSeconds(connectionTimeout);
    JoinConfig joinConfig = new JoinConfig();
    joinConfig.setMulticastConfig(multicastConfig);
    joinConfig.setTcpIpConfig(tcpIpConfig);
    return joinConfig;
  }

  private SetConfig getSetConfig() {
    SetConfig setConfig = new SetConfig();
    // Each item is copied to this many other members, so it survives that many member failures.
    setConfig.setBackupCount(backupCount);
    setConfig.setName(REPLAY_TOPIC_SKIP_SET);
    setConfig.setMaxSize(REPLAY_TOPIC_SKIP_SET_MAX_SIZE);
    return setConfig;
  }

  private MapConfig getMapConfig() {
    MapConfig mapConfig = new MapConfig();
    mapConfig.setBackupCount(backupCount);
    mapConfig.setName(LOG_KEY_TO_OFFSET);
    mapConfig.setEvictionPolicy(EvictionPolicy.LRU);
    mapConfig.setMaxSizeConfig(getMaxSizeConfig());
    return mapConfig;
  }

  private MaxSizeConfig getMaxSizeConfig() {
    MaxSizeConfig maxSizeConfig = new MaxSizeConfig();
    // PER_NODE applies the limit to each member separately: with 1000 per member and three
    // members, the map can hold up to about 3000 entries across the cluster.
    maxSizeConfig.setMaxSizePolicy(MaxSizeConfig.MaxSizePolicy.PER_NODE);
    maxSizeConfig.setSize(LOG_KEY_TO_OFFSET_MAX_SIZE);
    return maxSizeConfig;
  }
}
