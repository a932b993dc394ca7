say 大家都倒下了……再来一次吧。
run /start.s
