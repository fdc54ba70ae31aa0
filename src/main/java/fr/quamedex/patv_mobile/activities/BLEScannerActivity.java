/*
 * Lists nearby Bluetooth LE beacons that have no UUID yet, so the user can pick one and open it on
 * MapActivity. The category comes from the intent extras and drives both the device filter and the
 * click handling. The list uses a sectioned adapter with two sections: two fixed instruction rows,
 * then the scanned devices from DataManager, filtered again each time the adapter counts its
 * items. Refreshes run in onResume, and also one second after a BLE timeout stop or a type 1
 * Bluetooth event. Each new trigger cancels any pending refresh, so a burst of events produces one
 * redraw.
 */
package fr.quamedex.patv_mobile.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fr.quamedex.patv_mobile.Custom_Views.Section;
import fr.quamedex.patv_mobile.Custom_Views.SectionedRecyclerViewAdapter;
import fr.quamedex.patv_mobile.Models.App;
import fr.quamedex.patv_mobile.Models.Beacon;
import fr.quamedex.patv_mobile.Models.CommunicationData;
import fr.quamedex.patv_mobile.Models.ConnectedObject;
import fr.quamedex.patv_mobile.Models.DataManager;
import fr.quamedex.patv_mobile.R;
import fr.quamedex.patv_mobile.com.ble.BleManager;
import fr.quamedex.patv_mobile.com.events.BluetoothEvent;

import java.util.ArrayList;
import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BLEScannerActivity extends BaseActivity {
    /**
     * UIRefreshHandler and UIRefreshRunnable together run updateUI after a delay.
     */
    private Handler UIRefreshHandler;
    private Runnable UIRefreshRunnable;
    /**
     * Stays false below API 18, where the BLE feature check is skipped.
     */
    private boolean mBleFeature;
    private RecyclerView recyclerView;
    private BLEScannerRecyclerViewAdapter listAdapter;
    private ConnectedObject device;
    private TextView warningTextView;
    private ConnectedObject.ProductCategory mProductCategory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ble_scanner);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        setTitle(getString(R.string.addABeacon));
        // getExtras() must be non-null here, and "category" must hold a ProductCategory.
        mProductCategory = (ConnectedObject.ProductCategory)getIntent().getExtras().getSerializable("category");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            mBleFeature = getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        }
        recyclerView = findViewById(R.id.recyclerView);
        warningTextView = findViewById(R.id.warningTextView);
        // The adapter constructor builds both sections, passing this activity so they can read
        // mProductCategory and forward clicks.
        listAdapter = new BLEScannerRecyclerViewAdapter((BLEScannerActivity)mThisActivity);
        recyclerView.setAdapter(listAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(mThisActivity));
        if(!mBleFeature){
            warningTextView.setVisibility(View.VISIBLE);
        }
        UIRefreshHandler = new Handler();
        UIRefreshRunnable = new Runnable() {
            @Override
            public void run() {
                updateUI();
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list is redrawn before ensureBleIsAvailable runs.
        updateUI();
        ensureBleIsAvailable();
    }

    @Override
    protected void updateUI() {
        // When BLE is supported, notifyDataSetChanged makes each section recount, which rebuilds
        // the filtered device list.
        if(mBleFeature){
            listAdapter.update();
            warningTextView.setVisibility(View.GONE);
        }else {
            warningTextView.setVisibility(View.VISIBLE);
        }
    }

    public void handleListClick(final ConnectedObject object) {
        // The device is looked up again by its BLE address in DataManager; nothing happens if no
        // match is found or if the category is not beacon.
        device = DataManager.getInstance().getDeviceWithAddress( object.getManufacturerData().getBleAddress());
        if (device != null && mProductCategory== ConnectedObject.ProductCategory.beacon) {
            Intent intent = new Intent(mThisActivity, MapActivity.class);
            intent.putExtra("beacon",device.getManufacturerData().getBleAddress());
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        }
    }

    @Override
    public void bleTimeoutStop() {
        BleManager.getInstance().endConnection();
        // Removing pending callbacks first means only the latest trigger fires; for example,
        // triggers at 0 ms and 400 ms give a single refresh at 1400 ms.
        UIRefreshHandler.removeCallbacksAndMessages(null);
        UIRefreshHandler.postDelayed(UIRefreshRunnable, 1000);
        // The user is asked to turn Bluetooth on when the app reports that BLE has not started.
        if (!App.getInstance().isBluetoothLEStarted()) {
            askBTActivation();
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBluetoothEvent(BluetoothEvent bluetoothEvent) {
        super.onBluetoothEvent(bluetoothEvent);
        // Events are ignored while the screen is not resumed, and only type 1 events schedule a
        // refresh.
        if (isResumed && bluetoothEvent.type==1) {
            UIRefreshHandler.removeCallbacksAndMessages(null);
            UIRefreshHandler.postDelayed(UIRefreshRunnable, 1000);
        }
    }

    /**
     * Shows a fixed two-step instruction list; rows are filled only when index is 0, which is the
     * index the adapter passes.
     */
    static class BLEScannerInstructionsSection extends Section {

        int index;
        BLEScannerActivity activity;

        public BLEScannerInstructionsSection(BLEScannerActivity activity, int index) {
            super(R.layout.ble_scanner_listitem);
            this.activity = activity;
            this.index = index;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View v, int viewType) {
            return new InstructionsItemViewHolder(v);
        }
        @Override
        public int getItemViewTypeForPosition(int relativePosition) {
            return 0;
        }

        @Override
        public int getContentItemsTotal() {
            return 2;
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder viewHolder, int relativePosition) {
            InstructionsItemViewHolder holder = (InstructionsItemViewHolder)viewHolder;
            if(index==0) {
                switch (relativePosition) {
                    case 0:
                        holder.numberTextView.setText(String.valueOf(1) + ".");
                        holder.didacImageView.setBackgroundResource(android.R.drawable.stat_sys_data_bluetooth);
                        holder.didacTextView.setText(R.string.pleaseCheckThatBluetoothIsActivatedOnYourDevice);
                        break;
                    case 1:
                        holder.numberTextView.setText(String.valueOf(2) + ".");
                        // Clearing the background keeps a recycled row from showing the Bluetooth
                        // icon of step one.
                        holder.didacImageView.setBackgroundResource(0);
                        holder.didacTextView.setText(R.string.keepYourDeviceCloseToTheBeacon);
                        break;
                }
            }
        }

        class InstructionsItemViewHolder extends RecyclerView.ViewHolder {
            private TextView titleTextView;
            private TextView numberTextView;
            private TextView didacTextView;
            private ImageView didacImageView;

            public InstructionsItemViewHolder(View itemView) {
                super(itemView);
                titleTextView = itemView.findViewById(R.id.titleTextView);
                numberTextView = itemView.findViewById(R.id.numberTextView);
                didacTextView = itemView.findViewById(R.id.didacTextView);
                didacImageView = itemView.findViewById(R.id.didacImageView);
                // The title view in the row layout is hidden for every row.
                titleTextView.setVisibility(View.GONE);
            }
        }
    }

    static class BLEScannerDevicesSection extends Section {

        int index;
        /**
         * Holds the list reference obtained from DataManager at construction, and every recount
         * reads it.
         */
        ArrayList<ConnectedObject> scannedDevices;
        ArrayList<ConnectedObject> filteredDevices;
        BLEScannerActivity activity;

        public BLEScannerDevicesSection(BLEScannerActivity activity, int index) {
            super(R.layout.ble_scanner_listitem_device);
            this.activity = activity;
            this.index = index;
            scannedDevices = DataManager.getInstance().getNearbyBluetoothDevicesList();
            filteredDevices = new ArrayList<>();
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View v, int viewType) {
            return new DevicesItemViewHolder(v);
        }
        @Override
        public int getItemViewTypeForPosition(int relativePosition) {
            return 0;
        }

        @Override
        public int getContentItemsTotal() {
            // Keep only nearby beacons that have no UUID set yet
            filteredDevices.clear();
            // filteredDevices is rebuilt on each count, so binding uses the result of the latest
            // count. Any category other than beacon yields zero rows. A Beacon with rssi 3 is
            // dropped, while one with rssi 4 and a null or empty UUID is kept.
            for (ConnectedObject co:scannedDevices){
                if (activity.mProductCategory == ConnectedObject.ProductCategory.beacon) {
                    if(co instanceof Beacon && co.getGeneralData().getRssi()>=4){
                        Beacon beacon = ((Beacon) co);
                        if (beacon.getBeaconData().getUuid()==null || beacon.getBeaconData().getUuid().isEmpty()) {
                            filteredDevices.add(co);
                        }
                    }
                }
            }
            return filteredDevices.size();
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder viewHolder, int relativePosition) {
            DevicesItemViewHolder holder = (DevicesItemViewHolder)viewHolder;
            if(index==0) {
                // This guard skips positions past the end of the filtered list.
                if(relativePosition<filteredDevices.size()) {
                    final ConnectedObject product = filteredDevices.get(relativePosition);
                    // Names are black by default and use the primary color in mode I. In DFU mode
                    // the BLE address is appended, as in "name (address)".
                    int textColor = ContextCompat.getColor(activity, android.R.color.black);
                        if (product.getCommunicationData().bluetoothMode == CommunicationData.BluetoothMode.I) {
                            textColor = ContextCompat.getColor(activity, R.color.primary);
                        }
                        if (product.getCommunicationData().bluetoothMode == CommunicationData.BluetoothMode.DFU) {
                            holder.nameTextView.setText(String.format("%s (%s)",product.getGeneralData().getName(), product.getManufacturerData().getBleAddress()));
                            holder.nameTextView.setTextColor(textColor);
                        } else {
                            holder.nameTextView.setText(product.getGeneralData().getName());
                            holder.nameTextView.setTextColor(textColor);
                        }
                    // The signal icon is found by resource name; for example, rssi 4 resolves the
                    // drawable named "rssi4".
                    String strRssi = String.format(Locale.FRANCE, "rssi%d",product.getGeneralData().getRssi());
                    int id = activity.getResources().getIdentifier(strRssi, "drawable", activity.getPackageName());
                    Drawable d = ContextCompat.getDrawable(activity, id);
                    holder.rssiImageView.setImageDrawable(d);
                    // The listener is set again on each bind, so a recycled row always forwards
                    // the product it currently shows.
                    holder.container.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            activity.handleListClick(product);
                        }
                    });
                }
            }
        }

        class DevicesItemViewHolder extends RecyclerView.ViewHolder {
            private TextView titleTextView;
            private TextView nameTextView;
            private ImageView rssiImageView;
            private View container;

            public DevicesItemViewHolder(View itemView) {
                super(itemView);
                titleTextView = itemView.findViewById(R.id.titleTextView);
                nameTextView = itemView.findViewById(R.id.nameTextView);
                rssiImageView = itemView.findViewById(R.id.rssiImageView);
                container = itemView.findViewById(R.id.container);
                titleTextView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Registers the instructions under key "0" and the devices under key "1", so the instructions
     * come first.
     */
    private class BLEScannerRecyclerViewAdapter extends SectionedRecyclerViewAdapter {

        public BLEScannerRecyclerViewAdapter(BLEScannerActivity activity) {
            addSection(String.valueOf(0), new BLEScannerInstructionsSection(activity, 0));
            addSection(String.valueOf(1), new BLEScannerDevicesSection(activity, 0));
        }

        public void update() {
            // A full change notification makes the device section recount and refilter on each
            // update.
            notifyDataSetChanged();
        }
    }
}
