package ir.zallenix.haminja;

import static org.junit.Assert.*;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;

import ir.zallenix.haminja.activities.MainActivity;

public class HomeTest extends AppTestBase {
    @Test
    public void homeListsShops() {
        signIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView shops = main.findViewById(R.id.main_lstShops);
        waitFor(() -> shops.getAdapter() != null && shops.getAdapter().getItemCount() > 0);
    }
}
