import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** The shop, the item bag and the forge (ItemMenu). */
public class ShopTest {

	/** A new game, walked up to the shopkeeper at (3, 5), his greeting read: the shop's menu. */
	private static ItemMenu shop() throws Exception {
		GameScreen g = Phone.newGame();
		Phone.step(-1);
		Phone.step(-1);
		Phone.step(-3);
		Phone.step(-3);
		Phone.press(-1);
		Phone.press(-5);
		assertTrue(Phone.read().endsWith("客官，看看货吧。"));
		assertEquals(9, GameScreen.screenState);
		assertEquals(0, g.itemMenu.state);
		return g.itemMenu;
	}

	/** Moves the action menu's cursor to the action and takes it. */
	private static void action(ItemMenu menu, String name) throws Exception {
		for (int i = 0; i < menu.actionNames.length && !menu.actionNames[menu.menuCursor].equals(name); i++) {
			Phone.press(-2);
		}
		assertEquals(name, menu.actionNames[menu.menuCursor]);
		Phone.press(-5);
	}

	@Test
	public void buyingTakesThePriceAndPutsTheItemInTheBag() throws Exception {
		ItemMenu shop = shop();
		long gold = GameScreen.gold;
		// the equipment shop, first set (helmets), first offer
		Phone.press(-5);
		assertEquals(1, shop.state);
		Phone.press(-5);
		Phone.press(-5);
		assertEquals("是否确定购买 钢盔 ? 价格 200 金币!", GameScreen.message);
		Phone.press(-6);
		assertEquals("购买成功！已经放入行囊", Phone.read());
		assertEquals(gold - 200, GameScreen.gold);
		Vector helmets = GameScreen.getBag(1);
		assertEquals(1, helmets.size());
		assertEquals(100, ((Weapon) helmets.elementAt(0)).index);
		assertEquals(Weapon.getMaxUses(100, Phone.game()), ((Weapon) helmets.elementAt(0)).level);
		// a "no" buys nothing
		Phone.press(-5);
		Phone.press(-7);
		assertEquals(gold - 200, GameScreen.gold);
		assertEquals(1, helmets.size());
		// too little gold changes nothing
		GameScreen.gold = 150;
		Phone.press(-5);
		Phone.press(-6);
		assertEquals("钱不够！", Phone.read());
		assertEquals(150, GameScreen.gold);
		assertEquals(1, helmets.size());
		// back to the shop's menu, then out: the script goes on
		Phone.press(-7);
		// on the way: a category without offers (pistols, the last, made so here) is not entered
		WeaponInfo pistol = Weapon.sets[6].frames[0];
		pistol.forSale = false;
		try {
			Phone.press(-3);
			Phone.press(-5);
			assertEquals(0, Phone.get(shop, "mode"));
		} finally {
			pistol.forSale = true;
		}
		Phone.press(-7);
		assertEquals(0, shop.state);
		Phone.press(-1);
		Phone.press(-1);
		Phone.press(-5);
		assertNull(Phone.game().itemMenu);
		assertTrue(Phone.read().endsWith("欢迎再来！"));
		Phone.until(() -> GameScreen.screenState == 2, 2000);
	}

	@Test
	public void suppliesStackSellingPaysAndHealingCostsFiveHundred() throws Exception {
		ItemMenu shop = shop();
		GameScreen g = Phone.game();
		long gold = GameScreen.gold;
		// the supplies shop: 绷带 joins the three already in the bag
		Phone.press(-2);
		Phone.press(-5);
		assertEquals(2, shop.state);
		Phone.press(-5);
		Phone.press(-5);
		Phone.press(-6);
		Phone.read();
		assertEquals(gold - 30, GameScreen.gold);
		Weapon bandage = (Weapon) GameScreen.getBag(0).elementAt(0);
		assertEquals(4, bandage.level);
		Phone.press(-7);
		Phone.press(-7);
		// sell: the blade (power 300, 30 of 30) pays 300 / 2 / 30 * 30
		Phone.press(-2);
		Phone.press(-2);
		Phone.press(-5);
		assertEquals(4, shop.state);
		for (int i = 0; i < 4; i++) {
			Phone.press(-4);
		}
		Phone.press(-5);
		Phone.press(-5);
		assertEquals("是否确定出售 大刀 150?", GameScreen.message);
		Phone.press(-6);
		assertEquals("金币增加 150 !", Phone.read());
		assertEquals(gold - 30 + 150, GameScreen.gold);
		assertEquals(0, GameScreen.getBag(4).size());
		Phone.press(-7);
		// heal the party for 500
		Battler hero = g.allyUnits[0];
		hero.hp = 1;
		Phone.press(-1);
		Phone.press(-5);
		Phone.press(-6);
		assertEquals("队伍已经恢复到最佳状态", Phone.read());
		assertEquals(gold - 30 + 150 - 500, GameScreen.gold);
		assertEquals(hero.prevMaxHp, hero.hp);
	}

	@Test
	public void forgingAStoneAddsItsStatsAndCountsInTheName() throws Exception {
		GameScreen g = Phone.newGame();
		Weapon uniform = (Weapon) GameScreen.getBag(2).elementAt(0);
		int[] before = Weapon.getStats(uniform, uniform.index, g);
		int[] stone = Weapon.getStats(null, 1025, g);
		// the forging parts are the last set: left wraps to them
		ItemMenu bag = Phone.bag(0);
		Phone.press(-3);
		Phone.press(-5);
		Phone.press(-5);
		assertEquals(6, bag.state);
		action(bag, "锻造装备");
		assertEquals("选择您要锻造的装备!", Phone.read());
		assertEquals(8, bag.state);
		// the equipment sets: helmets, then uniforms
		Phone.press(-4);
		Phone.press(-5);
		Phone.press(-5);
		assertEquals(9, bag.state);
		action(bag, "开始锻造");
		assertEquals(8, GameScreen.screenState);
		Phone.press(-6);
		assertEquals("已经锻造完成！", Phone.read());
		assertEquals(1, uniform.getForgeCount());
		assertEquals("八路军装+1", Weapon.getName(uniform, uniform.index, g));
		int[] after = Weapon.getStats(uniform, uniform.index, g);
		for (int i = 0; i < after.length; i++) {
			assertEquals(before[i] + stone[i], after[i]);
		}
		assertEquals(0, GameScreen.getBag(10).size());
		assertEquals(5, bag.state);
	}

	@Test
	public void aPartMadeForAnotherWeaponIsRefusedAndNothingIsLeftConfirmed() throws Exception {
		GameScreen g = Phone.newGame();
		Weapon blade = (Weapon) GameScreen.getBag(4).elementAt(0);
		Weapon helmet = g.newItem(100);
		g.addItem(helmet);
		g.addItem(g.newItem(1000));
		// 刀刃 (1000) fits blades only
		ItemMenu bag = Phone.bag(0);
		Phone.press(-3);
		Phone.press(-5);
		Phone.press(-2);
		Phone.press(-5);
		assertEquals(1000, bag.selectedItem.index);
		action(bag, "锻造装备");
		Phone.read();
		Phone.press(-5);
		Phone.press(-5);
		assertSame(helmet, bag.selectedItem);
		action(bag, "开始锻造");
		Phone.press(-6);
		assertEquals("此部件是武器专用部件！", Phone.read());
		assertEquals(0, helmet.getForgeCount());
		assertEquals(0, blade.getForgeCount());
		// back to the part's actions: the next question is asked again, not taken as answered
		Phone.press(-7);
		Phone.press(-7);
		Phone.press(-7);
		assertEquals(6, bag.state);
		assertEquals(1000, bag.selectedItem.index);
		action(bag, "丢弃");
		assertEquals(8, GameScreen.screenState);
		Phone.press(-7);
		assertEquals(2, GameScreen.getBag(10).size());
	}

	@Test
	public void aFiftyPercentSupplyRestoresHalfTheMaxHp() throws Exception {
		GameScreen g = Phone.newGame();
		Weapon kit = g.newItem(1);
		g.addItem(kit);
		Battler hero = g.allyUnits[0];
		hero.hp = 10;
		ItemMenu bag = Phone.bag(0);
		Phone.press(-5);
		for (int i = GameScreen.getBag(0).indexOf(kit); i > 0; i--) {
			Phone.press(-2);
		}
		Phone.press(-5);
		assertEquals(1, bag.selectedItem.index);
		action(bag, "给予使用");
		assertEquals(10, GameScreen.screenState);
		Phone.press(-5);
		assertEquals(10 + hero.prevMaxHp / 10 * 5, hero.hp);
		assertTrue(Phone.read().endsWith("体力恢复了50%"));
		assertTrue(!GameScreen.getBag(0).contains(kit));
		assertEquals(5, bag.state);
	}

	@Test
	public void repairRestoresTheLevelForTheComputedPrice() throws Exception {
		GameScreen g = Phone.newGame();
		Weapon blade = (Weapon) GameScreen.getBag(4).elementAt(0);
		blade.level = 2;
		long gold = GameScreen.gold;
		ItemMenu bag = Phone.bag(4);
		Phone.press(-5);
		Phone.press(-5);
		action(bag, "修理装备");
		// (30 - 2) * (300 / 30 / 2)
		assertEquals("完全修理此装备需要140金币，是否确定？", GameScreen.message);
		Phone.press(-6);
		assertEquals("已经完全修复！", Phone.read());
		assertEquals(gold - 140, GameScreen.gold);
		assertEquals(30, blade.level);
		// and discard: the blade is gone
		Phone.press(-5);
		action(bag, "丢弃");
		Phone.press(-6);
		assertEquals("已经丢弃", Phone.read());
		assertEquals(0, GameScreen.getBag(4).size());
		assertEquals(g.itemMenu, bag);
	}
}
