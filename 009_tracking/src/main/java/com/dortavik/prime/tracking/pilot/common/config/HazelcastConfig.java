/*
 * Starts the application's embedded Hazelcast member as the hazelcastInstance bean. getConfig
 * assembles group credentials, network and join settings, six named map configurations and
 * management-center settings, all driven by @Value properties. Discovery depends on the
 * spring.profiles.active system property: AWS tag lookup for most profiles, and TCP/IP to
 * localhost for local, staging or unset profiles.
 */
package com.dortavik.prime.tracking.pilot.common.config;

import com.hazelcast.config.AwsConfig;
import com.hazelcast.config.Config;
import com.hazelcast.config.EvictionPolicy;
import com.hazelcast.config.GroupConfig;
import com.hazelcast.config.JoinConfig;
import com.hazelcast.config.ManagementCenterConfig;
import com.hazelcast.config.MapConfig;
import com.hazelcast.config.MulticastConfig;
import com.hazelcast.config.NetworkConfig;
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

  /**
   * Names of the six maps configured below; a map fetched under any other name gets Hazelcast's
   * default map settings instead of these.
   */
  public static final String PILOT_POOL_CACHE_MAP = "pilotCacheMap";
  public static final String VEHICLE_POOL_CACHE_MAP = "vehicleCacheMap";
  public static final String SSO_USER_GROUP_CACHE_MAP = "ssoUserGroupCacheMap";
  public static final String PRIME_PROPERTY_CACHE_MAP = "primePropertyCacheMap";
  public static final String ERP_CACHE_MAP = "erpCacheMap";
  public static final String PILOT_PAYOUT_CACHE_MAP = "pilotPayoutCacheMap";

  @Value("${hazelcast.group.name}")
  private String groupName;

  @Value("${hazelcast.group.password}")
  private String groupPassword;

  @Value("${hazelcast.network.port}")
  private Integer networkPort;

  @Value("${hazelcast.network.port.autoincrement}")
  private boolean networkPortAutoIncrement;

  @Value("${hazelcast.member.connection.timeout}")
  private Integer connectionTimeout;

  @Value("${hazelcast.ttl}")
  private Integer timeToLive;

  /**
   * Applied as the synchronous backup count of all six maps.
   */
  @Value("${hazelcast.backup.count}")
  private Integer backupCount;

  @Value("${hazelcast.management.center.enabled}")
  private boolean managementCenterEnabled;

  @Value("${hazelcast.management.center.url}")
  private String managementCenterUrl;

  @Value("${aws.iam.role}")
  private String iamRole;

  @Value("${aws.region}")
  private String awsRegion;

  @Value("${aws.tag.key}")
  private String awsTagKey;

  @Value("${aws.tag.value}")
  private String awsTagValue;

  /**
   * Spring creates this singleton during context startup, so the member joins or forms its cluster
   * then, using the rules in getJoinConfig.
   */
  @Bean(name = "hazelcastInstance")
  public HazelcastInstance getHazelcastInstance() {
    return Hazelcast.newHazelcastInstance(getConfig());
  }

  public Config getConfig() {
    Config config = new Config();
    config.setGroupConfig(getGroupConfig());
    config.setNetworkConfig(getNetworkConfig());
    config.addMapConfig(getDriverErpCacheMapConfig());
    config.addMapConfig(getPilotPoolCacheMapConfig());
    config.addMapConfig(getVehiclePoolCacheMapConfig());
    config.addMapConfig(getPrimePropertyCacheMapConfig());
    config.addMapConfig(getSsoUserGroupCacheMap());
    config.addMapConfig(getPilotPayoutCacheMapConfig());
    config.setManagementCenterConfig(getManagementCenterConfig());
    return config;
  }

  private MapConfig getPilotPoolCacheMapConfig() {
    MapConfig mapConfig = new MapConfig();
    mapConfig.setBackupCount(backupCount);
    mapConfig.setName(PILOT_POOL_CACHE_MAP);
    // Lets a member answer a get from its own backup copy instead of asking the owner; this saves
    // a hop but can return a value that predates the latest write.
    mapConfig.setReadBackupData(true);
    // No size-based eviction and no time-to-live, so entries leave this map only when removed.
    mapConfig.setEvictionPolicy(EvictionPolicy.NONE);
    return mapConfig;
  }

  private MapConfig getDriverErpCacheMapConfig() {
    MapConfig mapConfig = new MapConfig();
    mapConfig.setBackupCount(backupCount);
    mapConfig.setName(ERP_CACHE_MAP);
    mapConfig.setReadBackupData(true);
    mapConfig.setEvictionPolicy(EvictionPolicy.NONE);
    // 5 * 60 = 300, so an ERP entry expires 300 seconds after its last write.
    mapConfig.setTimeToLiveSeconds(5 * 60);
    return mapConfig;
  }

  private MapConfig getSsoUserGroupCacheMap() {
    MapConfig mapConfig = new MapConfig();
    mapConfig.setBackupCount(backupCount);
    mapConfig.setName(SSO_USER_GROUP_CACHE_MAP);
    mapConfig.setReadBackupData(true);
    mapConfig.setEvictionPolicy(EvictionPolicy.NONE);
    mapConfig.setTimeToLiveSeconds(10 * 60);
    return mapConfig;
  }

  private MapConfig getVehiclePoolCacheMapConfig() {
    MapConfig mapConfig = new MapConfig();
    mapConfig.setBackupCount(backupCount);
    mapConfig.setReadBackupData(true);
    mapConfig.setName(VEHICLE_POOL_CACHE_MAP);
    mapConfig.setEvictionPolicy(EvictionPolicy.NONE);
    return mapConfig;
  }

  private MapConfig getPrimePropertyCacheMapConfig() {
    MapConfig mapConfig = new MapConfig();
    mapConfig.setBackupCount(backupCount);
    mapConfig.setName(PRIME_PROPERTY_CACHE_MAP);
    mapConfig.setEvictionPolicy(EvictionPolicy.NONE);
    mapConfig.setReadBackupData(true);
    // 60 * 60 = 3600, one hour after the last write; the payout map below uses the same value.
    mapConfig.setTimeToLiveSeconds(60 * 60);
    return mapConfig;
  }

  private MapConfig getPilotPayoutCacheMapConfig() {
    MapConfig mapConfig = new MapConfig();
    mapConfig.setBackupCount(backupCount);
    mapConfig.setName(PILOT_PAYOUT_CACHE_MAP);
    mapConfig.setEvictionPolicy(EvictionPolicy.NONE);
    mapConfig.setReadBackupData(true);
    mapConfig.setTimeToLiveSeconds(60 * 60);
    return mapConfig;
  }

  private ManagementCenterConfig getManagementCenterConfig() {
    ManagementCenterConfig config = new ManagementCenterConfig();
    // Whether the management center is used, and its URL, come from the properties.
    config.setEnabled(managementCenterEnabled).setUrl(managementCenterUrl);
    return config;
  }

  /**
   * Members whose group name or password differ from these do not join this cluster.
   */
  private GroupConfig getGroupConfig() {
    return new GroupConfig(groupName, groupPassword);
  }

  private NetworkConfig getNetworkConfig() {
    NetworkConfig networkConfig = new NetworkConfig();
    networkConfig.setJoin(getJoinConfig());
    // With autoincrement true, a member that finds this port taken tries the following ports; with
    // false, it fails to bind.
    networkConfig.setPort(networkPort);
    networkConfig.setPortAutoIncrement(networkPortAutoIncrement);
    return networkConfig;
  }

  private JoinConfig getJoinConfig() {

    // Multicast stays disabled in both branches, so members are found only through AWS or the
    // explicit TCP/IP list.
    MulticastConfig multicastConfig = new MulticastConfig();
    multicastConfig.setEnabled(false);

    // Read from the JVM system property, not Spring's Environment, so a profile activated another
    // way leaves this null and sends the member down the TCP/IP branch.
    String profile = System.getProperty("spring.profiles.active");
    TcpIpConfig tcpIpConfig = new TcpIpConfig();
    JoinConfig joinConfig = new JoinConfig();

    System.out.println("Profile: " + profile);
    System.out.println("awsTagKey: " + awsTagKey);
    System.out.println("awsTagValue: " + awsTagValue);
    System.out.println("iamRole: " + iamRole);
    System.out.println("awsRegion: " + awsRegion);
    System.out.println("networkPort: " + networkPort);

    // AWS discovery for deployed profiles; local and staging join over TCP/IP on localhost
    if (null != profile
        && !profile.toLowerCase().contains("local")
        && !profile.toLowerCase().contains("staging")) {
      // The checks lower-case the profile first, so "prod" takes this branch while "Local-dev" or
      // "STAGING" do not. Here discovery looks for instances in awsRegion tagged
      // awsTagKey=awsTagValue, using iamRole.
      tcpIpConfig.setEnabled(false);
      AwsConfig awsConfig = new AwsConfig();
      awsConfig.setEnabled(true);
      awsConfig
          .setIamRole(iamRole)
          .setTagKey(awsTagKey)
          .setTagValue(awsTagValue)
          .setRegion(awsRegion);
      joinConfig.setAwsConfig(awsConfig);
    } else {
      // localhost is the only listed member, so in this branch the member can cluster only with
      // others on the same host; connectionTimeout is applied only here.
      List<String> members = new ArrayList<>();
      members.add("localhost");
      tcpIpConfig.setMembers(members);
      tcpIpConfig.setEnabled(true);
      tcpIpConfig.setConnectionTimeoutSeconds(connectionTimeout);
    }
    // Both configs are attached whichever branch ran, and their enabled flags decide which join
    // method is active.
    joinConfig.setMulticastConfig(multicastConfig);
    joinConfig.setTcpIpConfig(tcpIpConfig);
    return joinConfig;
  }
}
