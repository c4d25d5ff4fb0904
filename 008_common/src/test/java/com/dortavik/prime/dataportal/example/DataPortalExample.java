/*
 * Main keeps a fixed order: choose the profile, give a bare context the profile's property file,
 * start a local SNS listener on the endpoint's port, register and refresh, run, then close both.
 * Run empties the pump, client and user tables, seeds rows, and runs each service job in turn.
 * Before the expiry and upsert jobs it clears the recorded SNS messages, so each of those
 * printouts covers that job alone.
 */
package com.dortavik.prime.dataportal.example;

import com.dortavik.prime.dataportal.common.config.MySQLConfig;
import com.dortavik.prime.dataportal.common.config.SNSPublisherConfig;
import com.dortavik.prime.dataportal.common.enums.ClientType;
import com.dortavik.prime.dataportal.common.models.Client;
import com.dortavik.prime.dataportal.common.models.FuelPump;
import com.dortavik.prime.dataportal.common.models.User;
import com.dortavik.prime.dataportal.common.repository.mysql.ClientMySqlRepository;
import com.dortavik.prime.dataportal.common.repository.mysql.FuelPumpSqlRepository;
import com.dortavik.prime.dataportal.common.repository.mysql.UserRepository;
import com.dortavik.prime.dataportal.common.service.ClientService;
import com.dortavik.prime.dataportal.common.service.FuelPumpService;

import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.core.io.support.ResourcePropertySource;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

import standins.sns.SnsStandIn;

/**
 * Sets the data portal library up as a caller would (its two configs, a scan of its package, a
 * placeholder configurer over the profile's property file) against the machine's MariaDB and the
 * SNS stand-in, then runs its jobs on a few fuel pumps and clients and prints what each returned.
 * Profile: -Dspring.profiles.active (default local), file classpath:<profile>/dataportal.properties.
 */
@Configuration
@Import({MySQLConfig.class, SNSPublisherConfig.class})
@ComponentScan("com.dortavik.prime.dataportal.common")
public class DataPortalExample {

  // One string serves as the saved user's email and as the principal name set for the upsert job,
  // so the signed-in name matches a stored user.
  static final String OPS_EMAIL = "ops@example.com";

  // Static so Spring can create this BeanFactoryPostProcessor before it builds the configuration
  // class; it resolves ${...} placeholders in the scanned beans against the environment, which
  // includes the profile's property file.
  @Bean
  public static PropertySourcesPlaceholderConfigurer placeholderConfigurer() {
    return new PropertySourcesPlaceholderConfigurer();
  }

  public static void main(String[] args) throws Exception {
    String profile = System.getProperty("spring.profiles.active", "local");
    // SNSPublisherConfig reads its keys from <spring.profiles.active>/aws.properties.
    System.setProperty("spring.profiles.active", profile);
    AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
    // addLast gives the file the lowest precedence, so a JVM system property or environment
    // variable of the same name overrides it. It must be added before refresh for placeholders to
    // see it.
    context.getEnvironment().getPropertySources().addLast(
        new ResourcePropertySource("classpath:" + profile + "/dataportal.properties"));
    SnsStandIn sns = SnsStandIn.start(
        URI.create(context.getEnvironment().getProperty("aws.sns.endpoint")).getPort());
    try {
      context.register(DataPortalExample.class);
      context.refresh();
      run(context, sns);
    } finally {
      context.close();
      sns.stop();
    }
  }

  static void run(AnnotationConfigApplicationContext context, SnsStandIn sns) {
    FuelPumpService fuelPumpService = context.getBean(FuelPumpService.class);
    ClientService clientService = context.getBean(ClientService.class);

    // A fresh start: the example's tables hold only what it writes below.
    context.getBean(FuelPumpSqlRepository.class).deleteAllInBatch();
    context.getBean(ClientMySqlRepository.class).deleteAllInBatch();
    UserRepository userRepository = context.getBean(UserRepository.class);
    userRepository.deleteAllInBatch();

    User ops = new User();
    ops.setEmail(OPS_EMAIL);
    ops.setIsActive(true);
    // Keeps the instance that save returns, which carries the generated id printed in the upsert
    // job heading.
    ops = userRepository.save(ops);

    DateTime now = DateTime.now();
    // Seeds for the lookups: S100 has P-100 without an OU code plus P-100-A and P-100-B with one,
    // and S200 and S300 have one pump each. Expiries are six months ahead, yesterday, a week back
    // or absent, and only P-300 is flagged inactive. Entries 0 and 1 are later taken as P-100 and
    // P-100-A because of this order.
    List<FuelPump> pumps = fuelPumpService.save(Arrays.asList(
        pump("P-100", "S100", null, null, null, now.plusMonths(6), null),
        pump("P-100-A", "S100", "OU-1", 12.90, 77.50, now.plusMonths(6), null),
        pump("P-100-B", "S100", "OU-2", 12.91, 77.51, null, null),
        pump("P-200", "S200", null, 13.08, 80.27, now.minusDays(1), null),
        pump("P-300", "S300", null, 28.61, 77.20, now.minusDays(7), false)));
    System.out.println("== Fuel pumps saved (code site ou expiry active):");
    pumps.forEach(p -> System.out.println("   " + describe(p)));

    System.out.println("\n== Job: fuel pump lookups by site code");
    // S999 has no pumps, so it shows the empty result of each lookup; the null check below covers
    // a missing primary.
    for (String site : Arrays.asList("S100", "S200", "S999")) {
      FuelPump primary = fuelPumpService.getPrimaryFuelPump(site);
      System.out.println("   site " + site + ": primary (no OU code) = "
          + (primary == null ? null : primary.getPumpCode())
          + ", secondary (with OU code) = " + codes(fuelPumpService.getSecondaryFuelPumps(site))
          + ", all = " + codes(fuelPumpService.getBySiteCode(site)));
    }

    System.out.println("\n== Job: mark expired fuel pumps (now " + now + ")");
    sns.clear();
    fuelPumpService.markFuelPumpExpired();
    // Every pump was seeded with contractStatus ACTIVE, so any other value printed here came from
    // the expiry job.
    fuelPumpService.getAllFuelPumps().forEach(p -> System.out.println("   " + describe(p)
        + " contractStatus=" + p.getContractStatus()));
    printPublished(sns);

    System.out.println("\n== Job: upsert lat/long, signed in as " + OPS_EMAIL + " (user id "
        + ops.getId() + ")");
    // The two-argument token carries only the principal name, with null credentials and no
    // authorities, and reports itself as not authenticated.
    SecurityContextHolder.getContext()
        .setAuthentication(new UsernamePasswordAuthenticationToken(OPS_EMAIL, null));
    try {
      sns.clear();
      Long p100 = pumps.get(0).getId();
      Long p100a = pumps.get(1).getId();
      // P-100 is updated twice so the output shows the result of a repeated update on one pump;
      // P-100-A then gets coordinates of its own.
      upsert(fuelPumpService, p100, 12.97, 77.59);
      upsert(fuelPumpService, p100, 12.98, 77.60);
      upsert(fuelPumpService, p100a, 12.95, 77.55);
      printPublished(sns);
    } finally {
      // Clearing in finally keeps the identity from staying on this thread for the client jobs,
      // even when an upsert throws.
      SecurityContextHolder.clearContext();
    }

    System.out.println("\n== Job: client lookup");
    Client acme = clientService.save(client("ACME", "Acme Cold Chain", ClientType.COLD));
    Client dune = clientService.save(client("DUNE", "Dune Dry Goods", ClientType.DRY));
    System.out.println("   saved: " + describe(acme) + ", " + describe(dune));
    System.out.println("   findByClientCode(DUNE) = " + describe(clientService.findByClientCode("DUNE")));
    System.out.println("   findByClientCode(NOPE) = " + describe(clientService.findByClientCode("NOPE")));
    System.out.println("   findByClientCodes([ACME, NOPE, DUNE]) = "
        + clientService.findByClientCodes(Arrays.asList("ACME", "NOPE", "DUNE")).stream()
            .map(DataPortalExample::describe).collect(Collectors.toList()));
    // After the wipe only ACME and DUNE exist, so an id 1000 past DUNE's matches no row, e.g. 1007
    // for id 7. A null id would fail on unboxing here.
    Integer missingId = dune.getId() + 1000;
    System.out.println("   findById(" + acme.getId() + ") = " + describe(clientService.findById(acme.getId())));
    System.out.println("   findByIds([" + acme.getId() + ", " + missingId + "]) = "
        + clientService.findByIds(Arrays.asList(acme.getId(), missingId)).stream()
            .map(DataPortalExample::describe).collect(Collectors.toList()));
  }

  private static void upsert(FuelPumpService service, Long id, Double lat, Double lng) {
    FuelPump p = service.upsertFuelPumpLatLong(id, lat, lng);
    System.out.println("   upsertFuelPumpLatLong(" + id + ", " + lat + ", " + lng + ") -> "
        + p.getPumpCode() + " at " + p.getLatitude() + "," + p.getLongitude()
        + " lastUpdatedBy=" + p.getLastUpdatedBy());
  }

  private static void printPublished(SnsStandIn sns) {
    System.out.println("   SNS stand-in recorded " + sns.getPublished().size() + " message(s):");
    sns.getPublished().forEach(m -> System.out.println("     " + m));
  }

  // Every pump gets city "City of <site>" and contractStatus ACTIVE, so the seeds differ only in
  // the arguments passed in.
  static FuelPump pump(String code, String site, String ouCode, Double lat, Double lng,
      DateTime expiry, Boolean active) {
    return FuelPump.builder().pumpCode(code).siteCode(site).ouCode(ouCode).latitude(lat)
        .longitude(lng).expireTimestamp(expiry).isActive(active).city("City of " + site)
        .contractStatus("ACTIVE").build();
  }

  static Client client(String code, String name, ClientType type) {
    Client client = new Client();
    client.setCode(code);
    client.setClientName(name);
    client.setClientType(type);
    client.setIsActive(true);
    return client;
  }

  // Expiry is cut to its local date, and a null expiry, OU code or flag prints as the word null,
  // e.g. "P-100-B S100 OU-2 null active=null".
  private static String describe(FuelPump p) {
    return p.getPumpCode() + " " + p.getSiteCode() + " " + p.getOuCode() + " "
        + (p.getExpireTimestamp() == null ? null : p.getExpireTimestamp().toLocalDate())
        + " active=" + p.getIsActive();
  }

  // Null-safe, so the lookups of unknown codes and ids can be printed directly.
  private static String describe(Client c) {
    return c == null ? "null" : c.getId() + ":" + c.getCode() + "(" + c.getClientName() + ", "
        + c.getClientType() + ")";
  }

  private static List<String> codes(List<FuelPump> pumps) {
    return pumps.stream().map(FuelPump::getPumpCode).collect(Collectors.toList());
  }
}
