package org.evroren.twinme.services;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AccountMigrationServiceTest {

    @Test
    public void migratingOnlyWhileStartedWithAMigrationId() {

        // Started without a migration id, the service runs no migration.
        ServiceController<AccountMigrationService> idle = Robolectric.buildService(AccountMigrationService.class, new Intent());
        idle.create().startCommand(0, 1);
        assertFalse(AccountMigrationService.isMigrating());
        idle.destroy();

        Intent intent = new Intent().putExtra("org.evroren.device.android.twinme.AccountMigrationId", UUID.randomUUID());
        ServiceController<AccountMigrationService> controller = Robolectric.buildService(AccountMigrationService.class, intent);
        controller.create().startCommand(0, 1);
        assertTrue(AccountMigrationService.isMigrating());

        // A later start without an id keeps the running migration.
        controller.withIntent(new Intent()).startCommand(0, 2);
        assertTrue(AccountMigrationService.isMigrating());

        controller.destroy();
        assertFalse(AccountMigrationService.isMigrating());
    }
}
