say 放学路上，树林里传来了狼嚎。
quest 0
battle fightbg01 1 3 3,4
say 赶跑了野兽，前面就是古墓了。
boss fightbg01 1 3 0,1,2 0 3 1 6 150 /boss_start.s /boss_end.s
say 骷髅王倒下了，大家平安回到了学校。
